/*
 * Stand-in for the host runtime's module base class (io.dcloud.feature.uniapp), which no registry
 * serves: the host creates the module, sets both instance fields and hands back activity results.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    public AbsSDKInstance mUniSDKInstance;
    public AbsSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
