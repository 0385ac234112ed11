package com.solredex.phone.activities;

/**
 * Base of the app's screens: every screen gets the dark-mode policy of {@link ThemeableActivity}.
 */
public abstract class LinphoneGenericActivity extends ThemeableActivity {
}
