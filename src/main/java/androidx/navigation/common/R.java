package androidx.navigation.common;

public final class R {
    private R() { }

    public static final class attr {
        public static final int action = 2130903040;
        public static final int argType = 2130903099;
        public static final int destination = 2130903350;
        public static final int enterAnim = 2130903393;
        public static final int exitAnim = 2130903402;
        public static final int launchSingleTop = 2130903575;
        public static final int mimeType = 2130903714;
        public static final int nullable = 2130903757;
        public static final int popEnterAnim = 2130903800;
        public static final int popExitAnim = 2130903801;
        public static final int popUpTo = 2130903802;
        public static final int popUpToInclusive = 2130903803;
        public static final int popUpToSaveState = 2130903804;
        public static final int restoreState = 2130903833;
        public static final int route = 2130903854;
        public static final int startDestination = 2130903904;
        public static final int uri = 2130904069;

        private attr() { }
    }

    public static final class styleable {
        public static final int NavAction_android_id = 0;
        public static final int NavAction_destination = 1;
        public static final int NavAction_enterAnim = 2;
        public static final int NavAction_exitAnim = 3;
        public static final int NavAction_launchSingleTop = 4;
        public static final int NavAction_popEnterAnim = 5;
        public static final int NavAction_popExitAnim = 6;
        public static final int NavAction_popUpTo = 7;
        public static final int NavAction_popUpToInclusive = 8;
        public static final int NavAction_popUpToSaveState = 9;
        public static final int NavAction_restoreState = 10;
        public static final int[] NavAction = {
            16842960, 2130903350, 2130903393, 2130903402, 2130903575, 2130903800, 
            2130903801, 2130903802, 2130903803, 2130903804, 2130903833
        };
        public static final int NavArgument_android_defaultValue = 1;
        public static final int NavArgument_android_name = 0;
        public static final int NavArgument_argType = 2;
        public static final int NavArgument_nullable = 3;
        public static final int[] NavArgument = {
            16842755, 16843245, 2130903099, 2130903757
        };
        public static final int NavDeepLink_android_autoVerify = 0;
        public static final int NavDeepLink_action = 1;
        public static final int NavDeepLink_mimeType = 2;
        public static final int NavDeepLink_uri = 3;
        public static final int[] NavDeepLink = {
            16844014, 2130903040, 2130903714, 2130904069
        };
        public static final int NavGraphNavigator_startDestination = 0;
        public static final int[] NavGraphNavigator = {
            2130903904
        };
        public static final int Navigator_android_id = 1;
        public static final int Navigator_android_label = 0;
        public static final int Navigator_route = 2;
        public static final int[] Navigator = {
            16842753, 16842960, 2130903854
        };

        private styleable() { }
    }
}
