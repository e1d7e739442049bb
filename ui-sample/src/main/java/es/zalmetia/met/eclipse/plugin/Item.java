/*
 * Simple value and display-label pair built through a static factory.
 */
package es.zalmetia.met.eclipse.plugin;

public class Item {

	public String value;
	public String label;
	
	public static Item create(String value, String label)
	{
		Item item = new Item();
		item.label = label;
		item.value = value;
		return item;
	}

}
