/*
 * Picks and prepares the images that skin the widgets: clock digits, tabs and backgrounds, weather
 * and moon icons, and battery images. Most lookups try three places in order. The first is a
 * per-skin copy in the app's internal files directory, used when the skin cache setting is on. The
 * second is the skin's folder under Android/data/fancywidgets on external storage, and the last is
 * a bundled drawable. Some methods copy skin files from external storage into internal storage
 * under a "skin_" name prefix, others delete those internal copies, and applySkin writes faded
 * background copies and splits nine-patch images into nine pieces. Background names and piece
 * prefixes are kept in WidgetPreferences under keys such as bg_normal, which applySkin writes and
 * getBackgroundUri and the clear methods read.
 */
package com.ixrazo.fancywidgets.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.ixrazo.commons.view.NinePatchChunks;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.weather.WeatherIconMapper;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Holds no state beyond the context and settings, so the public lookups read the current skin
 * names and flags from settings on each call and follow preference changes at once.
 */
public final class SkinManager {
   /**
    * Indexed by moon phase 0 to 7, and each position matches the same position in moonDrawableIds.
    * This lets getMoonIcon and getWeatherIcon take both the skin file name and the fallback
    * drawable from one index.
    */
   public static final String[] moonFileNames = new String[]{"moon_new.png", "moon_waxingcrescent.png", "moon_firstquarter.png", "moon_waxinggibbous.png", "moon_full.png", "moon_waninggibbous.png", "moon_lastquarter.png", "moon_waningcrescent.png"};
   /**
    * Parallel to moonFileNames, so both arrays must keep the same length and order.
    */
   public static final int[] moonDrawableIds = new int[]{R.drawable.moon_new, R.drawable.moon_waxingcrescent, R.drawable.moon_firstquarter, R.drawable.moon_waxinggibbous, R.drawable.moon_full, R.drawable.moon_waninggibbous, R.drawable.moon_lastquarter, R.drawable.moon_waningcrescent};
   /**
    * Lists every weather image a weather skin may supply, including the eight moon images. Because
    * of this, deleteWeatherSkinFiles copies and deleteWeatherFiles deletes the moon files together
    * with the weather icons.
    */
   private static final String[] weatherFileNames = new String[]{"weather_sunny.png", "weather_sunny_n.png", "weather_mostlysunny.png", "weather_mostlysunny_n.png", "weather_cloudy.png", "weather_cloudy_n.png", "weather_mostlycloudy.png", "weather_mostlycloudy_n.png", "weather_rain.png", "weather_rain_n.png", "weather_lightrain.png", "weather_lightrain_n.png", "weather_icyrain.png", "weather_icyrain_n.png", "weather_snow.png", "weather_snow_n.png", "weather_storm.png", "weather_storm_n.png", "weather_windy.png", "weather_windy_n.png", "weather_fog.png", "weather_fog_n.png", "weather_chancerain.png", "weather_chancerain_n.png", "weather_chancesnow.png", "weather_chancesnow_n.png", "weather_chancestorm.png", "weather_chancestorm_n.png", "weather_unknown.png", "moon_new.png", "moon_waxingcrescent.png", "moon_firstquarter.png", "moon_waxinggibbous.png", "moon_full.png", "moon_waninggibbous.png", "moon_lastquarter.png", "moon_waningcrescent.png"};
   /**
    * Clock skin image names, copied into internal storage by clearClockCache and deleted by
    * clearClockSkinFiles. Each internal copy carries a "skin_" prefix, for example "blue_n7.png"
    * for skin "blue".
    */
   private static final String[] clockFileNames = new String[]{"base.9.png", "base.png", "base_small.png", "base_land.png", "base_small_land.png", "n0.png", "n1.png", "n2.png", "n3.png", "n4.png", "n5.png", "n6.png", "n7.png", "n8.png", "n9.png", "am.png", "pm.png", "dots.png", "tab.9.png", "tab.png", "tab_alt.png"};
   /**
    * Battery image names that clearBatterySkin copies; a file in the skin folder that is not
    * listed here is not copied.
    */
   static final String[] batteryFileNames = new String[]{"battery_10.png", "battery_10_c.png", "battery_20.png", "battery_20_c.png", "battery_30.png", "battery_30_c.png", "battery_40.png", "battery_40_c.png", "battery_50.png", "battery_50_c.png", "battery_60.png", "battery_60_c.png", "battery_70.png", "battery_70_c.png", "battery_80.png", "battery_80_c.png", "battery_90.png", "battery_90_c.png", "battery_100.png", "battery_100_c.png", "battery_charging.png"};
   /**
    * Nine view ids, one per nine-patch piece 0 to 8, the same count that applyTabImages walks.
    */
   static final int[] baseIds = new int[]{R.id.base0, R.id.base1, R.id.base2, R.id.base3, R.id.base4, R.id.base5, R.id.base6, R.id.base7, R.id.base8};
   /**
    * Nine hour-tab piece ids, sized to the nine entries that applyTabImages reads from pieceIds.
    */
   public static final int[] hourTabIds = new int[]{R.id.hour_tab0, R.id.hour_tab1, R.id.hour_tab2, R.id.hour_tab3, R.id.hour_tab4, R.id.hour_tab5, R.id.hour_tab6, R.id.hour_tab7, R.id.hour_tab8};
   /**
    * Nine minute-tab piece ids, sized like hourTabIds for applyTabImages.
    */
   public static final int[] minuteTabIds = new int[]{R.id.minute_tab0, R.id.minute_tab1, R.id.minute_tab2, R.id.minute_tab3, R.id.minute_tab4, R.id.minute_tab5, R.id.minute_tab6, R.id.minute_tab7, R.id.minute_tab8};
   /**
    * Gives access to resources and to the internal files directory, where cached skin copies,
    * faded backgrounds and nine-patch pieces are read and written.
    */
   public Context context;
   /**
    * Source of the chosen skin names, the widget alpha, the skin cache flag, and the stored
    * background names and nine-patch prefixes.
    */
   public WidgetPreferences settings;

   public SkinManager(Context context, WidgetPreferences settings) {
      this.context = null;
      this.context = context;
      this.settings = settings;
   }

   // Returns the first of the three files that exists in the directory, or null.
   private static Uri findExistingFile(File dir, String firstName, String secondName, String thirdName) {
      // The argument order is the priority order. For example, setTabs passes the nine-patch tab
      // first, so a skin that has both tab.9.png and tab.png gets the nine-patch. The returned Uri
      // is parsed from a bare absolute path and has no scheme.
      File first = new File(dir, firstName);
      Uri uri;
      if(first.exists()) {
         uri = Uri.parse(first.getAbsolutePath());
      } else {
         File file = new File(dir, secondName);
         if(file.exists()) {
            uri = Uri.parse(file.getAbsolutePath());
         } else {
            file = new File(dir, thirdName);
            uri = null;
            if(file.exists()) {
               uri = Uri.parse(file.getAbsolutePath());
            }
         }
      }

      return uri;
   }

   /**
    * First looks for the file name stored in settings under key, resolved against savedDir. Only
    * if that name is empty or the file is gone does it try fallbackNames in order inside skinDir,
    * returning the first one that exists, or null when none does. For example, with no stored
    * bg_land name and both base_land.png and base.png present, base_land.png is returned because
    * it comes earlier in the list.
    */
   private Uri findSkinFile(String key, File savedDir, File skinDir, String... fallbackNames) {
      String savedName = this.settings.getString(key, (String)null);
      Uri uri = null;
      File file;
      if(!TextUtils.isEmpty(savedName)) {
         file = new File(savedDir, savedName);
         if(file.exists()) {
            uri = Uri.parse(file.getAbsolutePath());
         }
      }

      if(uri == null) {
         for(String name : fallbackNames) {
            file = new File(skinDir, name);
            if(file.exists()) {
               uri = Uri.parse(file.getAbsolutePath());
               if(uri != null) {
                  break;
               }
            }
         }
      }

      return uri;
   }

   // Draws the image from the resource or file with the given opacity (in percent) and saves it as PNG.
   private void saveBitmapWithAlpha(int resId, File source, File target, int alphaPercent) {
      // Does nothing when neither a resource nor a source file is given; when both are given,
      // resId takes precedence.
      if(resId != 0 || source != null) {
         // Converts the percentage to an 8-bit alpha and clamps it to 0..255. For example, 40
         // becomes round(0.4 × 255) = 102, and 150 becomes 383, which is clamped to 255.
         int rounded = Math.round((float)alphaPercent / 100.0F * 255.0F);
         int clamped = rounded;
         if(rounded < 0) {
            clamped = 0;
         }

         int alpha = clamped;
         if(clamped > 255) {
            alpha = 255;
         }

         Bitmap original = null;

         // A decoding failure, including running out of memory, leaves original null, and the
         // method then returns without writing anything.
         try {
            if(resId != 0) {
               // The raw stream is closed in the finally block even when decoding throws.
               InputStream raw = this.context.getResources().openRawResource(resId);
               try {
                  original = BitmapFactory.decodeStream(raw);
               } finally {
                  try {
                     raw.close();
                  } catch (IOException e) {
                     ;
                  }
               }
            } else {
               original = BitmapFactory.decodeFile(source.getAbsolutePath());
            }
         } catch (OutOfMemoryError e) {
            ;
         }

         if(original != null) {
            int width = original.getWidth();
            int height = original.getHeight();
            FileOutputStream out = null;

            try {
               // Draws onto a fresh ARGB_8888 bitmap of the original width and height, with the
               // paint alpha scaling the opacity of every pixel.
               Bitmap faded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
               Canvas canvas = new Canvas(faded);
               Paint paint = new Paint();
               paint.setAlpha(alpha);
               canvas.drawBitmap(original, 0.0F, 0.0F, paint);
               // With the skin cache on, only target's name is used and the file goes to internal
               // storage, which is where applySkin and the clear methods later look for it. With
               // the cache off, the full target path on external storage is written.
               if(this.settings.isSkinCacheEnabled()) {
                  out = this.context.openFileOutput(target.getName(), 1);
               } else {
                  out = new FileOutputStream(target);
               }

               // The quality argument has no effect for PNG, which is lossless.
               faded.compress(Bitmap.CompressFormat.PNG, 100, out);
               faded.recycle();
            } catch (Exception e) {
               ;
            } finally {
               try {
                  if(out != null) {
                     out.close();
                  }

                  // Recycling in finally releases the decoded source on every path once decoding
                  // has succeeded.
                  original.recycle();
               } catch (Exception e) {
                  ;
               }

            }
         }
      }

   }

   /**
    * Removes a file of this name both from dir and from the internal files directory, so one call
    * clears a background whichever storage it was written to. A null or empty name does nothing.
    */
   private void deleteSkinFile(File dir, String name) {
      if(!TextUtils.isEmpty(name)) {
         File file = new File(dir, name);
         if(file.exists()) {
            file.delete();
         }

         File internalFile = new File(this.context.getFilesDir(), name);
         if(internalFile.exists()) {
            internalFile.delete();
         }
      }

   }

   /**
    * Records prefix under key only when path exists, then has NinePatchChunks split the image at
    * path into piece files named with that prefix. When the file is missing, the earlier prefix in
    * settings is left as it was.
    */
   private void importSkinFile(String key, String prefix, String path) {
      if((new File(path)).exists()) {
         this.settings.setString(key, prefix);
         (new NinePatchChunks(path)).savePieces(this.context, prefix);
      }

   }

   /**
    * Handles the background name stored under key and skips the key when no name is stored. It
    * optionally copies the internal file to the same name in cacheDir, then deletes the internal
    * copy. The copy must come first, because the source is gone after deleteFile.
    */
   private void clearBackground(boolean copyToCache, File sourceDir, File cacheDir, String key) {
      String name = this.settings.getString(key, (String)null);
      if(name != null) {
         if(copyToCache) {
            this.copyFile(new File(sourceDir, name), new File(cacheDir, name), "");
         }

         try {
            this.context.deleteFile(name);
         } catch (Exception e) {
            ;
         }
      }

   }

   // Copies the file to the target, or to internal storage under the prefixed name if no target is given.
   private boolean copyFile(File source, File target, String prefix) {
      // Returns true only when the source is an existing regular file and the transfer threw
      // nothing. A missing source or a directory returns false without touching the target.
      boolean copied = false;
      if(source.exists() && !source.isDirectory()) {
         copied = true;
         FileChannel in = null;
         FileChannel out = null;

         try {
            in = (new FileInputStream(source)).getChannel();
            // With target null, the copy goes to internal storage as prefix plus the source name;
            // for example, prefix "blue_" and source base.png give blue_base.png.
            if(target != null) {
               out = (new FileOutputStream(target)).getChannel();
            } else {
               out = this.context.openFileOutput(prefix + source.getName(), 1).getChannel();
            }

            // Copies the whole source length in one transferFrom call, starting at position 0 of
            // the output.
            out.transferFrom(in, 0L, in.size());
         } catch (Exception e) {
            copied = false;
         } finally {
            try {
               if(in != null) {
                  in.close();
               }

               if(out != null) {
                  out.close();
               }
            } catch (Exception e) {
               ;
            }

         }
      }

      return copied;
   }

   /**
    * Null, empty, or "default" in any letter case all count as the default skin. For the default
    * skin, the icon and clock lookups skip the file search and use bundled drawables.
    */
   public static boolean isDefaultSkin(String skin) {
      boolean isDefault;
      if(!TextUtils.isEmpty(skin) && !skin.equalsIgnoreCase("default")) {
         isDefault = false;
      } else {
         isDefault = true;
      }

      return isDefault;
   }

   // Copies the background file stored under the key into internal storage.
   private void deleteBackgroundFile(File dir, String key) {
      // Resolves the stored name against dir and copies that file into internal storage under the
      // same name, with an empty prefix. An unset key or a missing file leaves internal storage
      // unchanged.
      String name = this.settings.getString(key, (String)null);
      if(name != null) {
         this.copyFile(new File(dir, name), (File)null, "");
      }

   }

   /**
    * Deletes the nine piece files for prefix, indices 0 to 8, ignoring pieces that are absent or
    * fail to delete. applySkin calls this before splitting again, so pieces from an old skin or
    * alpha do not remain.
    */
   private void deleteNinePatchParts(String prefix) {
      for(int i = 0; i < 9; ++i) {
         try {
            this.context.deleteFile(NinePatchChunks.pieceFileName(prefix, i));
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Picks the settings key and fallback list from size and orientation. Every list starts with
    * base.9.png and ends with base.png, with the size- or orientation-specific file in between;
    * normal portrait has no specific file. For example, small landscape tries the stored
    * bg_small_land file in savedDir, then prefix + base.9.png, base_small_land.png and base.png in
    * skinDir.
    */
   final Uri getBackgroundUri(File savedDir, File skinDir, boolean small, boolean landscape, String prefix) {
      Uri uri;
      if(!small) {
         if(!landscape) {
            uri = this.findSkinFile("bg_normal", savedDir, skinDir, new String[]{prefix + "base.9.png", prefix + "base.png"});
         } else {
            uri = this.findSkinFile("bg_land", savedDir, skinDir, new String[]{prefix + "base.9.png", prefix + "base_land.png", prefix + "base.png"});
         }
      } else if(!landscape) {
         uri = this.findSkinFile("bg_small", savedDir, skinDir, new String[]{prefix + "base.9.png", prefix + "base_small.png", prefix + "base.png"});
      } else {
         uri = this.findSkinFile("bg_small_land", savedDir, skinDir, new String[]{prefix + "base.9.png", prefix + "base_small_land.png", prefix + "base.png"});
      }

      return uri;
   }

   /**
    * phase must lie in 0..7, or the array access throws. The drawable id is always set, but
    * iconUri is filled only for a non-default weather skin whose moon image exists. It is looked
    * up first as skin_moonFile in internal storage when the cache is on, then in the skin's
    * external folder when WidgetUtils reports storage mounted. Unlike getWeatherIcon, there is no
    * fallback to another file name.
    */
   public final ThumbnailRef getMoonIcon(int phase) {
      ThumbnailRef result = new ThumbnailRef(moonDrawableIds[phase]);
      String skin = this.settings.getWeatherSkin();
      if(!isDefaultSkin(skin)) {
         if(this.settings.isSkinCacheEnabled()) {
            File filesDir = this.context.getFilesDir();
            File file = new File(filesDir, skin + "_" + moonFileNames[phase]);
            if(file.exists()) {
               result.iconUri = Uri.parse(file.getAbsolutePath());
            }
         }

         if(result.iconUri == null && WidgetUtils.isExternalStorageMounted()) {
            File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/weatherskins/" + skin + "/" + moonFileNames[phase]);
            if(file.exists()) {
               result.iconUri = Uri.parse(file.getAbsolutePath());
            }
         }
      }

      return result;
   }

   /**
    * Runs the condition tests in a fixed order and takes the first match, so the order decides
    * overlaps. The order is sunny, mostly sunny, partly sunny, cloudy, windy, showers, light rain,
    * rain, thunderstorm, chance of storm, freezing precipitation, chance of snow, snow, fog, and
    * finally unknown. Each branch yields a drawable id for the bundled fallback and a skin file
    * name, using the "_n" name at night.
    */
   public final ThumbnailRef getWeatherIcon(String condition, String iconKey, boolean isDay, boolean showMoon) {
      String fileName;
      int drawableId;
      // A null or empty condition skips all the tests and yields the unknown icon.
      if(!TextUtils.isEmpty(condition)) {
         boolean matches = WeatherUtils.isSunnyCondition(condition, iconKey);
         if(matches) {
            if(isDay) {
               drawableId = R.drawable.weather_sunny;
            } else {
               drawableId = R.drawable.weather_sunny_n;
            }

            if(isDay) {
               fileName = "weather_sunny.png";
            } else {
               fileName = "weather_sunny_n.png";
            }

            // At night with showMoon on, a clear sky shows the moon phase for the current date
            // instead of the night sunny icon.
            if(!isDay && showMoon) {
               int phase = MoonPhase.getPhaseIndex(new Date());
               drawableId = moonDrawableIds[phase];
               fileName = moonFileNames[phase];
            }
         } else {
            matches = WeatherUtils.isMostlySunnyCondition(condition, iconKey);
            if(matches) {
               if(isDay) {
                  drawableId = R.drawable.weather_mostlysunny;
               } else {
                  drawableId = R.drawable.weather_mostlysunny_n;
               }

               if(isDay) {
                  fileName = "weather_mostlysunny.png";
               } else {
                  fileName = "weather_mostlysunny_n.png";
               }
            } else {
               matches = WeatherUtils.isPartlySunnyCondition(condition, iconKey);
               if(matches) {
                  if(isDay) {
                     drawableId = R.drawable.weather_mostlycloudy;
                  } else {
                     drawableId = R.drawable.weather_mostlycloudy_n;
                  }

                  if(isDay) {
                     fileName = "weather_mostlycloudy.png";
                  } else {
                     fileName = "weather_mostlycloudy_n.png";
                  }
               } else {
                  matches = WeatherUtils.isCloudyCondition(condition, iconKey);
                  if(matches) {
                     // Cloudy, windy, light rain, rain, storm, icy rain and snow use one drawable
                     // for day and night; only the skin file name takes the "_n" night form.
                     drawableId = R.drawable.weather_cloudy;
                     if(isDay) {
                        fileName = "weather_cloudy.png";
                     } else {
                        fileName = "weather_cloudy_n.png";
                     }
                  } else {
                     boolean windy;
                     // Windy matches either the literal condition text "Windy" in any case or icon
                     // code 17 from WeatherIconMapper for iconKey.
                     if(condition != null && condition.equalsIgnoreCase("Windy")) {
                        windy = true;
                     } else {
                        windy = false;
                     }

                     if(!windy && WeatherIconMapper.getIconCode(iconKey) != 17) {
                        windy = false;
                     } else {
                        windy = true;
                     }

                     if(windy) {
                        drawableId = R.drawable.weather_windy;
                        if(isDay) {
                           fileName = "weather_windy.png";
                        } else {
                           fileName = "weather_windy_n.png";
                        }
                     } else {
                        matches = WeatherUtils.isShowersCondition(condition, iconKey);
                        if(matches) {
                           if(isDay) {
                              drawableId = R.drawable.weather_chancerain;
                           } else {
                              drawableId = R.drawable.weather_chancerain_n;
                           }

                           if(isDay) {
                              fileName = "weather_chancerain.png";
                           } else {
                              fileName = "weather_chancerain_n.png";
                           }
                        } else {
                           matches = WeatherUtils.isLightRainCondition(condition, iconKey);
                           if(matches) {
                              drawableId = R.drawable.weather_lightrain;
                              if(isDay) {
                                 fileName = "weather_lightrain.png";
                              } else {
                                 fileName = "weather_lightrain_n.png";
                              }
                           } else {
                              matches = WeatherUtils.isRainCondition(condition, iconKey);
                              if(matches) {
                                 drawableId = R.drawable.weather_rain;
                                 if(isDay) {
                                    fileName = "weather_rain.png";
                                 } else {
                                    fileName = "weather_rain_n.png";
                                 }
                              } else {
                                 matches = WeatherUtils.isThunderstormCondition(condition, iconKey);
                                 if(matches) {
                                    drawableId = R.drawable.weather_storm;
                                    if(isDay) {
                                       fileName = "weather_storm.png";
                                    } else {
                                       fileName = "weather_storm_n.png";
                                    }
                                 } else {
                                    matches = WeatherUtils.isChanceOfStormCondition(condition, iconKey);
                                    if(matches) {
                                       if(isDay) {
                                          drawableId = R.drawable.weather_chancestorm;
                                       } else {
                                          drawableId = R.drawable.weather_chancestorm_n;
                                       }

                                       if(isDay) {
                                          fileName = "weather_chancestorm.png";
                                       } else {
                                          fileName = "weather_chancestorm_n.png";
                                       }
                                    } else {
                                       matches = WeatherUtils.isFreezingPrecipitationCondition(condition, iconKey);
                                       if(matches) {
                                          drawableId = R.drawable.weather_icyrain;
                                          if(isDay) {
                                             fileName = "weather_icyrain.png";
                                          } else {
                                             fileName = "weather_icyrain_n.png";
                                          }
                                       } else {
                                          matches = WeatherUtils.isChanceOfSnowCondition(condition, iconKey);
                                          if(matches) {
                                             if(isDay) {
                                                drawableId = R.drawable.weather_chancesnow;
                                             } else {
                                                drawableId = R.drawable.weather_chancesnow_n;
                                             }

                                             if(isDay) {
                                                fileName = "weather_chancesnow.png";
                                             } else {
                                                fileName = "weather_chancesnow_n.png";
                                             }
                                          } else {
                                             matches = WeatherUtils.isSnowCondition(condition, iconKey);
                                             if(matches) {
                                                drawableId = R.drawable.weather_snow;
                                                if(isDay) {
                                                   fileName = "weather_snow.png";
                                                } else {
                                                   fileName = "weather_snow_n.png";
                                                }
                                             } else {
                                                matches = WeatherUtils.isFogCondition(condition, iconKey);
                                                if(matches) {
                                                   if(isDay) {
                                                      drawableId = R.drawable.weather_fog;
                                                   } else {
                                                      drawableId = R.drawable.weather_fog_n;
                                                   }

                                                   if(isDay) {
                                                      fileName = "weather_fog.png";
                                                   } else {
                                                      fileName = "weather_fog_n.png";
                                                   }
                                                } else {
                                                   drawableId = R.drawable.weather_unknown;
                                                   fileName = "weather_unknown.png";
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         drawableId = R.drawable.weather_unknown;
         fileName = "weather_unknown.png";
      }

      // For a non-default skin, the search order is: the internal skin_file, the internal name
      // with "_n" removed, the external skin folder file, then the external name with "_n"
      // removed. The first file that exists becomes iconUri; otherwise it stays null and callers
      // use the drawable. For example, skin "blue" at night in the rain branch tries
      // blue_weather_rain_n.png and then blue_weather_rain.png, so a skin without night images
      // falls back to its day images.
      ThumbnailRef result = new ThumbnailRef(drawableId);
      String skin = this.settings.getWeatherSkin();
      if(!isDefaultSkin(skin) && !TextUtils.isEmpty(fileName)) {
         if(this.settings.isSkinCacheEnabled()) {
            File filesDir = this.context.getFilesDir();
            File file = new File(filesDir, skin + "_" + fileName);
            if(file.exists()) {
               result.iconUri = Uri.parse(file.getAbsolutePath());
            } else {
               file = new File(filesDir, skin + "_" + fileName.replace("_n", ""));
               if(file.exists()) {
                  result.iconUri = Uri.parse(file.getAbsolutePath());
               }
            }
         }

         if(result.iconUri == null && WidgetUtils.isExternalStorageMounted()) {
            File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/weatherskins/" + skin + "/" + fileName);
            if(file.exists()) {
               result.iconUri = Uri.parse(file.getAbsolutePath());
            } else {
               file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/weatherskins/" + skin + "/" + fileName.replace("_n", ""));
               if(file.exists()) {
                  result.iconUri = Uri.parse(file.getAbsolutePath());
               }
            }
         }
      }

      return result;
   }

   // Saves alpha-adjusted copies of the clock backgrounds and splits the nine-patch images into pieces.
   public final void applySkin() {
      // skinKey feeds only the internal file prefix; the external skin folder path below is built
      // from the setting as it stands.
      String skin = this.settings.getClockSkin();
      String skinKey;
      if(TextUtils.isEmpty(skin)) {
         skinKey = "default";
      } else {
         skinKey = skin;
      }

      String prefix;
      File skinDir;
      File cacheDir;
      // With the cache on, skin images and outputs share the internal files directory, and skin
      // images carry a "skinKey_" prefix such as "blue_base.png". With the cache off, images come
      // unprefixed from the skin's external folder and faded copies go to the external cache
      // folder.
      if(this.settings.isSkinCacheEnabled()) {
         cacheDir = this.context.getFilesDir();
         skinDir = this.context.getFilesDir();
         prefix = skinKey + "_";
      } else {
         prefix = "";
         skinDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/clockskins/" + skin);
         cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/");
         // The .nomedia marker keeps the media scanner from indexing the cached images. The folder
         // is created only when that marker is missing.
         File noMedia = new File(cacheDir, ".nomedia");
         if(!noMedia.exists()) {
            cacheDir.mkdirs();

            try {
               noMedia.createNewFile();
            } catch (IOException e) {
               ;
            }
         }
      }

      boolean hasSkinBase = true;
      int alpha = this.settings.getWidgetAlpha();
      // Faded copies are made only for alpha 1 to 99; at 0 or 100, the stored bg_* names are left
      // as they were.
      if(alpha > 0 && alpha < 100) {
         if(!isDefaultSkin(skin)) {
            File ninePatch = new File(skinDir, prefix + "base.9.png");
            String name;
            // A nine-patch base takes precedence, and one faded copy serves all four layouts. For
            // example, skin "blue" at alpha 40 writes blue_base_40.9.png and stores that name
            // under bg_normal, bg_small, bg_land and bg_small_land.
            if(ninePatch.exists()) {
               File target = new File(cacheDir, skin + "_base_" + String.valueOf(alpha) + ".9.png");
               name = target.getName();
               this.saveBitmapWithAlpha(0, ninePatch, target, alpha);
               this.settings.setString("bg_normal", name);
               this.settings.setString("bg_small", name);
               this.settings.setString("bg_land", name);
            } else {
               File base = new File(skinDir, prefix + "base.png");
               if(base.exists()) {
                  File target = new File(cacheDir, skin + "_base_" + String.valueOf(alpha) + ".png");
                  name = target.getName();
                  this.saveBitmapWithAlpha(0, base, target, alpha);
               } else {
                  // hasSkinBase becomes false only when base.png is absent. Later, that replaces
                  // all four keys with the faded bundled base, even if size-specific copies were
                  // written.
                  hasSkinBase = false;
                  name = null;
               }

               // name carries over from one size to the next. When base_small.png is missing,
               // bg_small receives the name from the previous step, which may be null. The
               // landscape keys work the same way, so each key gets the name of the last earlier
               // file that existed.
               this.settings.setString("bg_normal", name);
               File small = new File(skinDir, prefix + "base_small.png");
               if(small.exists()) {
                  File target = new File(cacheDir, skin + "_base_small_" + String.valueOf(alpha) + ".png");
                  name = target.getName();
                  this.saveBitmapWithAlpha(0, small, target, alpha);
               }

               this.settings.setString("bg_small", name);
               File land = new File(skinDir, prefix + "base_land.png");
               if(land.exists()) {
                  File target = new File(cacheDir, skin + "_base_land_" + String.valueOf(alpha) + ".png");
                  name = target.getName();
                  this.saveBitmapWithAlpha(0, land, target, alpha);
               }

               this.settings.setString("bg_land", name);
               File smallLand = new File(skinDir, prefix + "base_small_land.png");
               if(smallLand.exists()) {
                  File target = new File(cacheDir, skin + "_base_small_land_" + String.valueOf(alpha) + ".png");
                  name = target.getName();
                  this.saveBitmapWithAlpha(0, smallLand, target, alpha);
               }
            }

            this.settings.setString("bg_small_land", name);
         } else {
            hasSkinBase = false;
         }

         // The default skin, or a skin without a base image, gets the bundled base drawable faded
         // into a .9.png file. For example, alpha 40 gives default_base_40.9.png, stored under all
         // four keys.
         if(!hasSkinBase) {
            File target = new File(cacheDir, "default_base_" + String.valueOf(alpha) + ".9.png");
            this.saveBitmapWithAlpha(R.drawable.base, (File)null, target, alpha);
            String name = target.getName();
            this.settings.setString("bg_normal", name);
            this.settings.setString("bg_small", name);
            this.settings.setString("bg_land", name);
            this.settings.setString("bg_small_land", name);
         }
      }

      // Stale nine-patch pieces are removed before any new split: those under the fixed default
      // prefix and those under both prefixes currently stored in settings.
      this.deleteNinePatchParts("default_skin_base_");
      this.deleteNinePatchParts(this.settings.getBaseNinePatchPrefix());
      this.deleteNinePatchParts(this.settings.getTabNinePatchPrefix());
      String skinName;
      if(TextUtils.isEmpty(skin)) {
         skinName = "default";
      } else {
         skinName = skin;
      }

      // basePrefix includes the alpha, so pieces for different opacities get different names. For
      // example, skin "blue" at alpha 40 gives "blue_40_", while tab pieces use "blue_" because
      // tabs are not faded here.
      String basePrefix = skinName + "_" + String.valueOf(alpha) + "_";
      String tabPrefix = skinName + "_";
      // A stored bg_normal name is resolved against cacheDir; with no stored name, the unfaded
      // base.9.png in the skin folder is used. Only a path ending in .9.png is split, so a plain
      // base.png background produces no pieces.
      String basePath = this.settings.getString("bg_normal", (String)null);
      if(TextUtils.isEmpty(basePath)) {
         File file = new File(skinDir, prefix + "base.9.png");
         if(file.exists()) {
            basePath = file.getAbsolutePath();
         }
      } else {
         File file = new File(cacheDir, basePath);
         if(file.exists()) {
            basePath = file.getAbsolutePath();
         }
      }

      if(!TextUtils.isEmpty(basePath) && basePath.endsWith(".9.png")) {
         this.importSkinFile("base_ninepatch_prefix", basePrefix, basePath);
      }

      // The tab nine-patch is split only for a non-default skin whose folder holds tab.9.png.
      if(!isDefaultSkin(skin)) {
         File tab = new File(skinDir, prefix + "tab.9.png");
         if(tab.exists()) {
            this.importSkinFile("tab_ninepatch_prefix", tabPrefix, tab.getAbsolutePath());
         }
      }

   }

   /**
    * Tries, in order: the internal skin_imageName.png, the same name with "_alt" removed, then the
    * external skin folder with and without "_alt". For example, "tab_alt" falls back to "tab". If
    * nothing exists, the skin is default, or imageName is empty, the bundled defaultResId is
    * shown.
    */
   public final void setClockImage(RemoteViews views, int viewId, int defaultResId, String imageName) {
      String skin = this.settings.getClockSkin();
      Uri uri;
      if(!isDefaultSkin(skin) && !TextUtils.isEmpty(imageName)) {
         if(this.settings.isSkinCacheEnabled()) {
            File filesDir = this.context.getFilesDir();
            File file = new File(filesDir, skin + "_" + imageName + ".png");
            if(file.exists()) {
               uri = Uri.parse(file.getAbsolutePath());
            } else {
               file = new File(filesDir, skin + "_" + imageName.replace("_alt", "") + ".png");
               if(file.exists()) {
                  uri = Uri.parse(file.getAbsolutePath());
               } else {
                  uri = null;
               }
            }
         } else {
            uri = null;
         }

         if(uri == null && WidgetUtils.isExternalStorageMounted()) {
            File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/clockskins/" + skin + "/" + imageName + ".png");
            if(file.exists()) {
               uri = Uri.parse(file.getAbsolutePath());
            } else {
               file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/clockskins/" + skin + "/" + imageName.replace("_alt", "") + ".png");
               if(file.exists()) {
                  uri = Uri.parse(file.getAbsolutePath());
               } else {
                  uri = null;
               }
            }
         }

         if(uri == null) {
            views.setImageViewResource(viewId, defaultResId);
         } else {
            views.setImageViewUri(viewId, uri);
         }
      } else {
         views.setImageViewResource(viewId, defaultResId);
      }

   }

   /**
    * Maps digits 0..9 to the flip or digital bundled drawable and to the skin image name "n0" to
    * "n9", then defers to setClockImage. A digit outside 0..9 leaves the name empty, so
    * setClockImage shows resource id 0.
    */
   public final void setDigit(RemoteViews views, int viewId, int digit, boolean flipStyle) {
      int resId = 0;
      String imageName = "";
      switch(digit) {
      case 0:
         if(flipStyle) {
            resId = R.drawable.flip_n0;
         } else {
            resId = R.drawable.digital_n0;
         }

         imageName = "n0";
         break;
      case 1:
         if(flipStyle) {
            resId = R.drawable.flip_n1;
         } else {
            resId = R.drawable.digital_n1;
         }

         imageName = "n1";
         break;
      case 2:
         if(flipStyle) {
            resId = R.drawable.flip_n2;
         } else {
            resId = R.drawable.digital_n2;
         }

         imageName = "n2";
         break;
      case 3:
         if(flipStyle) {
            resId = R.drawable.flip_n3;
         } else {
            resId = R.drawable.digital_n3;
         }

         imageName = "n3";
         break;
      case 4:
         if(flipStyle) {
            resId = R.drawable.flip_n4;
         } else {
            resId = R.drawable.digital_n4;
         }

         imageName = "n4";
         break;
      case 5:
         if(flipStyle) {
            resId = R.drawable.flip_n5;
         } else {
            resId = R.drawable.digital_n5;
         }

         imageName = "n5";
         break;
      case 6:
         if(flipStyle) {
            resId = R.drawable.flip_n6;
         } else {
            resId = R.drawable.digital_n6;
         }

         imageName = "n6";
         break;
      case 7:
         if(flipStyle) {
            resId = R.drawable.flip_n7;
         } else {
            resId = R.drawable.digital_n7;
         }

         imageName = "n7";
         break;
      case 8:
         if(flipStyle) {
            resId = R.drawable.flip_n8;
         } else {
            resId = R.drawable.digital_n8;
         }

         imageName = "n8";
         break;
      case 9:
         if(flipStyle) {
            resId = R.drawable.flip_n9;
         } else {
            resId = R.drawable.digital_n9;
         }

         imageName = "n9";
      }

      this.setClockImage(views, viewId, resId, imageName);
   }

   /**
    * Chooses between a single tab image and a nine-piece tab. The skin's tab.9.png is preferred
    * over imageName and its "_alt"-stripped form, searched internally first and then externally.
    * For a nine-patch, the piece view replaces the plain image and the pieces come from the stored
    * tab prefix. If a piece file is missing or no file is found, the bundled tab drawable is shown
    * in the plain image view.
    */
   public final void setTabs(RemoteViews views, int imageViewId, int ninePatchViewId, int[] pieceIds, String imageName) {
      String skin = this.settings.getClockSkin();
      Uri uri;
      boolean useDefault;
      if(!isDefaultSkin(skin) && !TextUtils.isEmpty(imageName)) {
         if(this.settings.isSkinCacheEnabled()) {
            File filesDir = this.context.getFilesDir();
            uri = findExistingFile(filesDir, skin + "_" + "tab.9.png", skin + "_" + imageName + ".png", skin + "_" + imageName.replace("_alt", "") + ".png");
         } else {
            uri = null;
         }

         // Starts as true, so that finding no file at all ends in the bundled tab below.
         useDefault = true;
         if(uri == null && WidgetUtils.isExternalStorageMounted()) {
            uri = findExistingFile(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/clockskins/" + skin + "/" + "tab.9.png", "/Android/data/fancywidgets/clockskins/" + skin + "/" + imageName + ".png", "/Android/data/fancywidgets/clockskins/" + skin + "/" + imageName.replace("_alt", "") + ".png");
         }

         if(uri != null) {
            // The .9.png suffix is the only sign of a nine-patch. The found file itself is not
            // displayed, only the pieces split from it earlier.
            if(uri.getPath().endsWith(".9.png")) {
               views.setViewVisibility(imageViewId, View.GONE);
               views.setViewVisibility(ninePatchViewId, View.VISIBLE);
               if(!this.applyTabImages(views, pieceIds, this.settings.getTabNinePatchPrefix())) {
                  useDefault = true;
               } else {
                  useDefault = false;
               }
            } else {
               views.setViewVisibility(imageViewId, View.VISIBLE);
               views.setViewVisibility(ninePatchViewId, View.GONE);
               views.setImageViewUri(imageViewId, uri);
               useDefault = false;
            }
         }
      } else {
         useDefault = true;
      }

      if(useDefault) {
         views.setViewVisibility(imageViewId, View.VISIBLE);
         views.setViewVisibility(ninePatchViewId, View.GONE);
         views.setImageViewResource(imageViewId, R.drawable.tab);
      }

   }

   /**
    * views with a non-zero viewId take precedence, and imageView is used only otherwise; when both
    * are missing, nothing is set. A null iconUri means the bundled drawable is used.
    */
   public final void setWeatherImage(RemoteViews views, int viewId, ImageView imageView, String condition, String iconKey, boolean isDay, boolean showMoon) {
      ThumbnailRef icon = this.getWeatherIcon(condition, iconKey, isDay, showMoon);
      if(views != null && viewId != 0) {
         if(icon.iconUri == null) {
            views.setImageViewResource(viewId, icon.resourceId);
         } else {
            views.setImageViewUri(viewId, icon.iconUri);
         }
      } else if(imageView != null) {
         if(icon.iconUri == null) {
            imageView.setImageResource(icon.resourceId);
         } else {
            imageView.setImageURI(icon.iconUri);
         }
      }

   }

   /**
    * Deletes the internal copies of every clock image for the current skin, treating an empty name
    * as "default". Then, for each of the four stored background names, it optionally copies the
    * internal file to the external cache folder before deleting it. Files that do not exist are
    * ignored.
    */
   public final void clearClockSkinFiles(boolean copyToCache) {
      String skin = this.settings.getClockSkin();
      String skinName = skin;
      if(TextUtils.isEmpty(skin)) {
         skinName = "default";
      }

      for(int i = 0; i < clockFileNames.length; ++i) {
         try {
            this.context.deleteFile(skinName + "_" + clockFileNames[i]);
         } catch (Exception e) {
            ;
         }
      }

      File filesDir = this.context.getFilesDir();
      File cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/");
      this.clearBackground(copyToCache, filesDir, cacheDir, "bg_normal");
      this.clearBackground(copyToCache, filesDir, cacheDir, "bg_small");
      this.clearBackground(copyToCache, filesDir, cacheDir, "bg_land");
      this.clearBackground(copyToCache, filesDir, cacheDir, "bg_small_land");
   }

   /**
    * Sets each of the nine piece views, in index order, from the files that
    * NinePatchChunks.pieceFileName names in internal storage; pieceIds needs at least nine
    * entries. At the first missing piece it stops and returns false, leaving the earlier views
    * set, and setTabs then falls back to the plain bundled tab.
    */
   final boolean applyTabImages(RemoteViews views, int[] pieceIds, String prefix) {
      File filesDir = this.context.getFilesDir();
      boolean applied = true;

      for(int i = 0; i < 9; ++i) {
         File file = new File(filesDir, NinePatchChunks.pieceFileName(prefix, i));
         if(file.exists()) {
            views.setImageViewUri(pieceIds[i], Uri.parse(file.getAbsolutePath()));
         } else {
            applied = false;
            break;
         }
      }

      return applied;
   }

   /**
    * Removes each stored background by name from the external cache folder and from internal
    * storage. The names remain in settings.
    */
   public final void clearBackgroundCache() {
      File cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/");
      this.deleteSkinFile(cacheDir, this.settings.getString("bg_normal", (String)null));
      this.deleteSkinFile(cacheDir, this.settings.getString("bg_land", (String)null));
      this.deleteSkinFile(cacheDir, this.settings.getString("bg_small", (String)null));
      this.deleteSkinFile(cacheDir, this.settings.getString("bg_small_land", (String)null));
   }

   // Copies the clock skin images and the saved backgrounds into internal storage.
   public final void clearClockCache() {
      // Copies only files that exist in the external skin folder, each as "skin_" + name, for
      // example blue_n3.png. Then it copies each stored background from the external cache folder
      // into internal storage unprefixed, the reverse of what clearBackground copies out.
      String skin = this.settings.getClockSkin();
      if(!isDefaultSkin(skin)) {
         File skinDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/clockskins/" + skin);

         for(int i = 0; i < clockFileNames.length; ++i) {
            this.copyFile(new File(skinDir, clockFileNames[i]), (File)null, skin + "_");
         }
      }

      File cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/");
      this.deleteBackgroundFile(cacheDir, "bg_normal");
      this.deleteBackgroundFile(cacheDir, "bg_small");
      this.deleteBackgroundFile(cacheDir, "bg_land");
      this.deleteBackgroundFile(cacheDir, "bg_small_land");
   }

   // Copies the weather skin images into internal storage.
   public final void deleteWeatherSkinFiles() {
      // Reads from the weather skin's external folder and copies each existing image to "skin_" +
      // name internally. That is where getWeatherIcon and getMoonIcon look first when the skin
      // cache is on.
      String skin = this.settings.getWeatherSkin();
      if(!isDefaultSkin(skin)) {
         File skinDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/weatherskins/" + skin);

         for(int i = 0; i < weatherFileNames.length; ++i) {
            this.copyFile(new File(skinDir, weatherFileNames[i]), (File)null, skin + "_");
         }
      }

   }

   /**
    * Deletes the internal "skin_" copies of all weather and moon images for the current weather
    * skin, using "default" when no skin is set. Missing files are ignored.
    */
   public final void deleteWeatherFiles() {
      String skin = this.settings.getWeatherSkin();
      String skinName = skin;
      if(TextUtils.isEmpty(skin)) {
         skinName = "default";
      }

      for(int i = 0; i < weatherFileNames.length; ++i) {
         try {
            this.context.deleteFile(skinName + "_" + weatherFileNames[i]);
         } catch (Exception e) {
            ;
         }
      }

   }

   // Copies the battery skin images into internal storage.
   public final void clearBatterySkin() {
      // Uses the same copy pattern as deleteWeatherSkinFiles, but for battery images from the
      // battery skin's external folder. Nothing happens for the default skin.
      String skin = this.settings.getBatterySkin();
      if(!isDefaultSkin(skin)) {
         File skinDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/batteryskins/" + skin);

         for(int i = 0; i < batteryFileNames.length; ++i) {
            this.copyFile(new File(skinDir, batteryFileNames[i]), (File)null, skin + "_");
         }
      }

   }
}
