package org.norrilio.android.googlevision;

import android.app.Activity;

public class BarcodeCaptureActivity extends Activity {
}
