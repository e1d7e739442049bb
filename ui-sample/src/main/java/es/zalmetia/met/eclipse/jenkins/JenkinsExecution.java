/*
 * Mutable holder pairing a uid string with a lastBuild number; the no-argument constructor leaves
 * both null.
 */
package es.zalmetia.met.eclipse.jenkins;

public class JenkinsExecution {

	private String uid;
	private Integer lastBuild;

	public JenkinsExecution() {

	}

	/**
	 * Assigns through the setters, so any logic later added there also applies here.
	 */
	public JenkinsExecution(String uid, Integer lastBuild) {
		setUid(uid);
		setLastBuild(lastBuild);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Integer getLastBuild() {
		return lastBuild;
	}

	public void setLastBuild(Integer lastBuild) {
		this.lastBuild = lastBuild;
	}

}
