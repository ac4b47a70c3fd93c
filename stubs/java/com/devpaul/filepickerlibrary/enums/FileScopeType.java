// Stand-in for FileScopeType of the file picker library com.devpaul.filepickerlibrary (no
// reachable registry serves it); only the constant the app uses.
package com.devpaul.filepickerlibrary.enums;

/** Which entries the picker lists; the stand-in always lists folders and files. */
public enum FileScopeType {
    ALL
}
