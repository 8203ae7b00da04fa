// Stand-in for Google's data-transport API com.google.android.datatransport.Priority: only the
// constants this project uses.
package com.google.android.datatransport;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST,
}
