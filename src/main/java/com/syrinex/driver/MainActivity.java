package com.syrinex.driver;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity that hosts the React Native screens; the services' notifications open it.
 */
public class MainActivity extends ReactActivity {
}
