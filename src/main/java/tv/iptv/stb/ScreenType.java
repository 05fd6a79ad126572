package tv.iptv.stb;

/**
 * The screens iptvTVSTB switches between, in the order its fragments are added.
 */
public enum ScreenType {
    SP_LOGIN,
    SP_MAIN,
    SP_TV,
    SP_VOD,
    SP_SETTINGS
}
