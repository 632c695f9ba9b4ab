/*
 * Runs the widget chooser flow unchanged under its own activity class.
 */
package com.ixrazo.fancywidgets;

public class WidgetSetupActivity extends WidgetChooserActivity {
	
}
