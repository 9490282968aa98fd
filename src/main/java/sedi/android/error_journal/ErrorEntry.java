/*
 * Holds one error report: a name, a stack text and that text's hash, all fixed at construction and
 * read only through getters; ErrorJournal builds one per reported throwable for the server upload.
 */
package sedi.android.error_journal;

public class ErrorEntry {
    /* strings */
    private String mName;
    private String mStack;

    /* integers */
    private int mHash;

    //---------------------------------------------------------------------------------------------

    public ErrorEntry(String name, String stack) {
        mName = name;
        mStack = stack;
        // The stack must be non-null, since hashCode is called on it here; equal stack texts give
        // equal hashes whatever the name.
        mHash = stack.hashCode();
    }

    //---------------------------------------------------------------------------------------------

    public String getName() {
        return mName;
    }

    //---------------------------------------------------------------------------------------------

    public String getStack() {
        return mStack;
    }

    //---------------------------------------------------------------------------------------------

    public int getHash() {
        return mHash;
    }
}
