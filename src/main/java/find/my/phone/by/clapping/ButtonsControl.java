/*
 * Callback contract that the host activity implements so fragments can ask it to change screens or
 * handle dialog buttons, each call tagged with a TypeButtons value. DialogAdvFragment, for one,
 * casts its activity to this and sends YES.
 */
package find.my.phone.by.clapping;

public interface ButtonsControl {
    /**
     * Button tags passed into the callbacks.
     */
    enum TypeButtons {START, MORE_GAMES, STORE, RATING, BACK, YES, MUSIC, SETTINGS, FLASHLIGHT, SKINS, HIDE_APP, ON_SERVICE, OFF_SERVICE,
                        UPDATE_SERVICE, CLOSE, TUTORIAL_GAME, SIMPLE_ADV}
    void onStartFragment(TypeButtons type);
    void onTutorialFragment(TypeButtons type);
    void onTutorialFragment(TypeButtons type, int delay);
    void onMusicFragment(TypeButtons type);
    void onMusicFragment(TypeButtons type, String s);
    void onGameFragment(TypeButtons type);
    void onGameFragment(TypeButtons type, String s);
    void onStoreFragment(TypeButtons type);
    void onDialogAdvFragment(TypeButtons type);
    void onDialogAdvFragment(TypeButtons type, String s);
    void onSettingsFragment(TypeButtons type);
    void onSalePremiumFragment(TypeButtons type);
    void onInfoFragment(String s);
    void onInfoFragment(String s, boolean goldLock);
}
