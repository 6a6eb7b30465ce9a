package com.pritarex.hawksounds;

import android.app.Application;

/**
 * Stand-in for the push-notification service's base application, which is not rebuilt here: a
 * plain Application.
 */
public class AirBopApplication extends Application {
}
