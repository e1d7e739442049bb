package es.zalmetia.met.eclipse.svn;

public enum ResolveConflictChoice {
    LOCAL, // Mine user
    KEEP_ENVIRONMENT, // Keep changes in environment
    KEEP_FUNCTIONAL, // Keep changes in functional
    BOTH
}
