/*
 * Launcher activity whose creation always asks the platform to start CheckTopActivityService; each
 * recreation, such as opening it from a reminder, repeats the request to the already running
 * service.
 */
package com.zalrolin.zalrolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen and the target of every reminder. It starts the polling service; while it
 * is the top activity, the service posts nothing.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CheckTopActivityService.class));
    }
}
