/*
 * Declares an activity with no behaviour of its own beyond the platform Activity.
 */
package com.daldeno.playerlibrary;

import android.app.Activity;

public class MainActivity extends Activity
{
}
