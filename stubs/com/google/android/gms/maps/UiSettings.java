// Stand-in for the Maps UiSettings: keeps the one setting the app turns off.
package com.google.android.gms.maps;

public class UiSettings {
    boolean enabled = true;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
