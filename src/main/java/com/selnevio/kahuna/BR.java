package com.selnevio.kahuna;

/**
 * Data binding variable ids, numbered in alphabetical order of the variable names (_all is 0).
 * The gaps belong to variables of layouts not part of this app.
 */
public class BR {
    /**
     * Bindings compare these ids as plain numbers; ActivityContactListBinding.setVariable uses 5,
     * 9, 16 and 21. Renumbering one means changing those literals and DataBinderMapper too.
     */
    public static final int _all = 0;
    public static final int appVersion = 1;
    public static final int blockTvButton = 2;
    public static final int clientId = 3;
    public static final int explain = 4;
    public static final int handlers = 5;
    public static final int hasNetwork = 6;
    public static final int hasPermanentlyDenied = 7;
    public static final int isConnectedTV = 8;
    public static final int isPreLollipop = 9;
    public static final int item = 12;
    public static final int launched = 13;
    public static final int needsPermissions = 15;
    public static final int sessionActive = 16;
    public static final int sessionId = 18;
    public static final int show = 19;
    public static final int showCallControl = 20;
    public static final int showInviteSuggest = 21;
    public static final int viewModel = 23;
}
