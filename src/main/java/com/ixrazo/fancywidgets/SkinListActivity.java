/*
 * Shows installed skins for SkinListBase, reports premium status from the license check and names
 * UpdateService as the update service. applySkin walks every stored widget id and rewrites its
 * stored widget type to the variant that matches the chosen skin type. onCreate reports a homepage
 * view only when the intent was opened from a widget.
 */
package com.ixrazo.fancywidgets;

import android.os.Bundle;

import com.ixrazo.fancywidgets.core.SkinListBase;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;
import com.ixrazo.fancywidgets.settings.WidgetStore;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;
import com.b.a.b_2;

import java.util.List;

public class SkinListActivity extends SkinListBase {

	@Override
	public final void configureSkinType() {
		settings = new WidgetPreferences(this);
	}
	
	@Override
	public final boolean isPremium() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		return licenseManager.isValid();
	}

	@Override
	public final Class<?> getUpdateServiceClass() {
		return UpdateService.class;
	}
	
	// Switch each widget's layout type to match the chosen skin type.
	@Override
	public final void applySkin(String skinType) {
		List<String> widgetList = WidgetStore.getWidgetIds(WidgetStore.getHelper(this));
		WidgetPreferences2 prefs2 = new WidgetPreferences2(this);
		for (String widgetId : widgetList){
			// The whole body sits in a try block, so an id that fails Integer.parseInt, such as
			// "abc", is skipped and the remaining widgets are still processed.
			try {
				int id = Integer.parseInt(widgetId);
				prefs2.setWidgetId(id);
				String widgetType = prefs2.getString("widget_type", "");
				// Trace of the mapping: a 4x2 widget (Classic, New or Flip) moves to whichever of
				// "classic", "new" or "flip" skinType names. A 4x1 or clock widget has only
				// Digital and Flip, so "flip" picks Flip and both "classic" and "new" pick
				// Digital. Nothing is written when skinType matches the current variant (for
				// example "classic" on a Classic widget), when skinType is any other value, or
				// when the widget type is none of these seven strings.
				if ("Fancy Home 4x2 Classic".equals(widgetType)){
					if ("flip".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x2 Flip");
					} else if ("new".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x2 New");
					}
					continue;
				} else if ("Fancy Home 4x2 New".equals(widgetType)){
					if ("flip".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x2 Flip");
					} else if ("classic".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x2 Classic");
					}
					continue;
				} else if ("Fancy Home 4x2 Flip".equals(widgetType)){
					if ("new".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x2 New");
					} else if ("classic".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x2 Classic");
					}
					continue;
				} else if ("Fancy Home 4x1 Digital".equals(widgetType)){
					if ("flip".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x1 Flip");
					}
					continue;
				} else if ("Fancy Home 4x1 Flip".equals(widgetType)){
					if ("classic".equals(skinType) || "new".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Home 4x1 Digital");
					}
					continue;
				} else if ("Fancy Clock Digital".equals(widgetType)){
					if ("flip".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Clock Flip");
					}
					continue;
				} else if ("Fancy Clock Flip".equals(widgetType)){
					if ("classic".equals(skinType) || "new".equals(skinType)){
						prefs2.setString("widget_type", "Fancy Clock Digital");
					}
					continue;
				} 				
			} catch (Exception e){
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		b_2.b(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // from_widget defaults to false, so only intents that set it to true trigger the report.
        boolean fromWidget = getIntent().getBooleanExtra("from_widget", false);
        if (fromWidget) {
        	 StatisticsReporter.reportHomepageShow(this, "1");
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		b_2.a(this);
	}

}
