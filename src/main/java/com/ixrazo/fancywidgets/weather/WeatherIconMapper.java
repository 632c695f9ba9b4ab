/*
 * Converts an icon identifier from one of several weather feeds into a single integer icon code,
 * returning Integer.MIN_VALUE when the identifier is null, empty, of an unrecognized form or an
 * unlisted value. getIconCode chooses a branch by the identifier's leading text. Two path or URL
 * forms have that text stripped, and the remaining .gif file name is compared against fixed lists.
 * Names beginning with accu_icon_ are compared whole. Names beginning with msn_icon_ or twc_icon_
 * go to a private helper that parses the numeric suffix and maps it through a switch. There are no
 * fields, so each result depends only on the argument and calls need no particular order.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;

/**
 * Holds only static methods and no fields; declaring it final keeps it from being subclassed.
 */
public final class WeatherIconMapper {

    // Maps a provider's icon name or icon URL to the widget's icon code; Integer.MIN_VALUE if unknown.
    public static int getIconCode(String icon) {
        // Starts at the sentinel and is overwritten only when a branch matches, so every unmatched
        // path falls through to return Integer.MIN_VALUE. That includes a recognized prefix
        // followed by an unlisted name.
        int iconCode = Integer.MIN_VALUE;
        // TextUtils.isEmpty is true for both null and "", so neither value reaches startsWith and
        // neither can throw; both return the sentinel.
        if (!TextUtils.isEmpty(icon)) {
            // None of the five leading strings tested in this chain is a prefix of another, so at
            // most one branch runs for a given input.
            if (icon.startsWith("/ig/images/weather/")) {
                // replace removes every occurrence of the prefix, not just the leading one; for an
                // ordinary path such as /ig/images/weather/rain.gif the result is rain.gif, which
                // maps to 14. Reassigning icon changes only the local parameter, not the caller's
                // string.
                icon = icon.replace("/ig/images/weather/", "");
                // Each name is compared whole, ignoring case only, so SUNNY.GIF matches but
                // sunny.png or a name with anything appended leaves the sentinel.
                if (icon.equalsIgnoreCase("sunny.gif")) {
                    iconCode = 1;
                } else if (icon.equalsIgnoreCase("chance_of_rain.gif")) {
                    iconCode = 2;
                } else if (icon.equalsIgnoreCase("mostly_sunny.gif")) {
                    iconCode = 12;
                } else if (icon.equalsIgnoreCase("partly_cloudy.gif")) {
                    iconCode = 11;
                } else if (icon.equalsIgnoreCase("mostly_cloudy.gif")) {
                    iconCode = 10;
                } else if (icon.equalsIgnoreCase("chance_of_storm.gif") || icon.equalsIgnoreCase("chance_of_tstorm.gif")) {
                    // chance_of_storm.gif and chance_of_tstorm.gif both give 4 here, a different
                    // code from storm.gif and thunderstorm.gif, which give 16 further down.
                    iconCode = 4;
                } else if (icon.equalsIgnoreCase("rain.gif")) {
                    iconCode = 14;
                } else if (icon.equalsIgnoreCase("chance_of_snow.gif")) {
                    iconCode = 3;
                } else if (icon.equalsIgnoreCase("cloudy.gif")) {
                    iconCode = 5;
                } else if (icon.equalsIgnoreCase("mist.gif") || icon.equalsIgnoreCase("dust.gif") || icon.equalsIgnoreCase("fog.gif")
                        || icon.equalsIgnoreCase("smoke.gif") || icon.equalsIgnoreCase("haze.gif")) {
                    iconCode = 6;
                } else if (icon.equalsIgnoreCase("storm.gif") || icon.equalsIgnoreCase("thunderstorm.gif")) {
                    iconCode = 16;
                } else if (icon.equalsIgnoreCase("sleet.gif")) {
                    iconCode = 7;
                } else if (icon.equalsIgnoreCase("snow.gif") || icon.equalsIgnoreCase("icy.gif") || icon.equalsIgnoreCase("flurries.gif")) {
                    iconCode = 15;
                } else if (icon.equalsIgnoreCase("windy.gif")) {
                    iconCode = 17;
                }
            } else if (icon.startsWith("http://deskwx.weatherbug.com/images/Forecast/icons/")) {
                // Leaves only the file name, for example cond005.gif, which then maps to 14.
                // Because startsWith is exact, a URL that differs from this prefix in any
                // character, including letter case, skips this branch and returns the sentinel.
                icon = icon.replace("http://deskwx.weatherbug.com/images/Forecast/icons/", "");
                // Groups are tested top to bottom and the first group containing the name sets the
                // code. Names are compared as whole strings, so the three-digit zero padding is
                // required: cond5.gif matches nothing, while COND005.GIF matches because case is
                // ignored.
                if (icon.equalsIgnoreCase("cond000.gif") || icon.equalsIgnoreCase("cond007.gif") || icon.equalsIgnoreCase("cond017.gif")
                        || icon.equalsIgnoreCase("cond031.gif") || icon.equalsIgnoreCase("cond035.gif") || icon.equalsIgnoreCase("cond064.gif")
                        || icon.equalsIgnoreCase("cond065.gif") || icon.equalsIgnoreCase("cond067.gif") || icon.equalsIgnoreCase("cond072.gif")
                        || icon.equalsIgnoreCase("cond075.gif")) {
                    iconCode = 1;
                }
                else if (icon.equalsIgnoreCase("cond015.gif") || icon.equalsIgnoreCase("cond020.gif") || icon.equalsIgnoreCase("cond038.gif")
                        || icon.equalsIgnoreCase("cond042.gif") || icon.equalsIgnoreCase("cond059.gif") || icon.equalsIgnoreCase("cond081.gif")
                        || icon.equalsIgnoreCase("cond082.gif") || icon.equalsIgnoreCase("cond083.gif") || icon.equalsIgnoreCase("cond087.gif")
                        || icon.equalsIgnoreCase("cond088.gif") || icon.equalsIgnoreCase("cond089.gif") || icon.equalsIgnoreCase("cond108.gif")
                        || icon.equalsIgnoreCase("cond109.gif") || icon.equalsIgnoreCase("cond110.gif") || icon.equalsIgnoreCase("cond114.gif")
                        || icon.equalsIgnoreCase("cond115.gif") || icon.equalsIgnoreCase("cond116.gif") || icon.equalsIgnoreCase("cond132.gif")
                        || icon.equalsIgnoreCase("cond133.gif") || icon.equalsIgnoreCase("cond134.gif") || icon.equalsIgnoreCase("cond139.gif")
                        || icon.equalsIgnoreCase("cond141.gif") || icon.equalsIgnoreCase("cond148.gif") || icon.equalsIgnoreCase("cond150.gif")
                        || icon.equalsIgnoreCase("cond156.gif") || icon.equalsIgnoreCase("cond165.gif") || icon.equalsIgnoreCase("cond167.gif")
                        || icon.equalsIgnoreCase("cond170.gif") || icon.equalsIgnoreCase("cond173.gif")) {
                    iconCode = 2;
                }
                else if (icon.equalsIgnoreCase("cond026.gif") || icon.equalsIgnoreCase("cond070.gif")) {
                    iconCode = 12;
                }
                else if (icon.equalsIgnoreCase("cond002.gif") || icon.equalsIgnoreCase("cond003.gif") || icon.equalsIgnoreCase("cond016.gif")) {
                    iconCode = 11;
                }
                else if (icon.equalsIgnoreCase("cond024.gif") || icon.equalsIgnoreCase("cond034.gif") || icon.equalsIgnoreCase("cond066.gif")
                        || icon.equalsIgnoreCase("cond068.gif") || icon.equalsIgnoreCase("cond073.gif")) {
                    iconCode = 10;
                }
                else if (icon.equalsIgnoreCase("cond022.gif") || icon.equalsIgnoreCase("cond030.gif") || icon.equalsIgnoreCase("cond053.gif")
                        || icon.equalsIgnoreCase("cond071.gif") || icon.equalsIgnoreCase("cond093.gif") || icon.equalsIgnoreCase("cond094.gif")
                        || icon.equalsIgnoreCase("cond095.gif") || icon.equalsIgnoreCase("cond105.gif") || icon.equalsIgnoreCase("cond106.gif")
                        || icon.equalsIgnoreCase("cond107.gif") || icon.equalsIgnoreCase("cond143.gif") || icon.equalsIgnoreCase("cond147.gif")) {
                    iconCode = 4;
                }
                else if (icon.equalsIgnoreCase("cond005.gif") || icon.equalsIgnoreCase("cond014.gif") || icon.equalsIgnoreCase("cond041.gif")
                        || icon.equalsIgnoreCase("cond045.gif") || icon.equalsIgnoreCase("cond063.gif") || icon.equalsIgnoreCase("cond163.gif")) {
                    iconCode = 14;
                }
                else if (icon.equalsIgnoreCase("cond011.gif") || icon.equalsIgnoreCase("cond019.gif") || icon.equalsIgnoreCase("cond027.gif")
                        || icon.equalsIgnoreCase("cond029.gif") || icon.equalsIgnoreCase("cond039.gif") || icon.equalsIgnoreCase("cond043.gif")
                        || icon.equalsIgnoreCase("cond055.gif") || icon.equalsIgnoreCase("cond074.gif") || icon.equalsIgnoreCase("cond078.gif")
                        || icon.equalsIgnoreCase("cond079.gif") || icon.equalsIgnoreCase("cond080.gif") || icon.equalsIgnoreCase("cond084.gif")
                        || icon.equalsIgnoreCase("cond085.gif") || icon.equalsIgnoreCase("cond086.gif") || icon.equalsIgnoreCase("cond096.gif")
                        || icon.equalsIgnoreCase("cond097.gif") || icon.equalsIgnoreCase("cond098.gif") || icon.equalsIgnoreCase("cond102.gif")
                        || icon.equalsIgnoreCase("cond103.gif") || icon.equalsIgnoreCase("cond104.gif") || icon.equalsIgnoreCase("cond111.gif")
                        || icon.equalsIgnoreCase("cond112.gif") || icon.equalsIgnoreCase("cond113.gif") || icon.equalsIgnoreCase("cond117.gif")
                        || icon.equalsIgnoreCase("cond118.gif") || icon.equalsIgnoreCase("cond119.gif") || icon.equalsIgnoreCase("cond126.gif")
                        || icon.equalsIgnoreCase("cond127.gif") || icon.equalsIgnoreCase("cond128.gif") || icon.equalsIgnoreCase("cond138.gif")
                        || icon.equalsIgnoreCase("cond140.gif") || icon.equalsIgnoreCase("cond144.gif") || icon.equalsIgnoreCase("cond146.gif")
                        || icon.equalsIgnoreCase("cond149.gif") || icon.equalsIgnoreCase("cond151.gif") || icon.equalsIgnoreCase("cond154.gif")
                        || icon.equalsIgnoreCase("cond176.gif")) {
                    iconCode = 3;
                }
                else if (icon.equalsIgnoreCase("cond001.gif") || icon.equalsIgnoreCase("cond013.gif")) {
                    iconCode = 5;
                }
                else if (icon.equalsIgnoreCase("cond023.gif") || icon.equalsIgnoreCase("cond033.gif") || icon.equalsIgnoreCase("cond051.gif")
                        || icon.equalsIgnoreCase("cond159.gif") || icon.equalsIgnoreCase("haze.gif") || icon.equalsIgnoreCase("haze.gif")) {
                    iconCode = 6;
                }
                else if (icon.equalsIgnoreCase("cond006.gif") || icon.equalsIgnoreCase("cond018.gif")) {
                    iconCode = 16;
                }
                else if (icon.equalsIgnoreCase("cond021.gif") || icon.equalsIgnoreCase("cond025.gif") || icon.equalsIgnoreCase("cond028.gif")
                        || icon.equalsIgnoreCase("cond036.gif") || icon.equalsIgnoreCase("cond046.gif") || icon.equalsIgnoreCase("cond047.gif")
                        || icon.equalsIgnoreCase("cond048.gif") || icon.equalsIgnoreCase("cond049.gif") || icon.equalsIgnoreCase("cond056.gif")
                        || icon.equalsIgnoreCase("cond057.gif") || icon.equalsIgnoreCase("cond060.gif") || icon.equalsIgnoreCase("cond061.gif")
                        || icon.equalsIgnoreCase("cond090.gif") || icon.equalsIgnoreCase("cond091.gif") || icon.equalsIgnoreCase("cond092.gif")
                        || icon.equalsIgnoreCase("cond099.gif") || icon.equalsIgnoreCase("cond100.gif") || icon.equalsIgnoreCase("cond101.gif")
                        || icon.equalsIgnoreCase("cond120.gif") || icon.equalsIgnoreCase("cond121.gif") || icon.equalsIgnoreCase("cond122.gif")
                        || icon.equalsIgnoreCase("cond123.gif") || icon.equalsIgnoreCase("cond124.gif") || icon.equalsIgnoreCase("cond125.gif")
                        || icon.equalsIgnoreCase("cond129.gif") || icon.equalsIgnoreCase("cond130.gif") || icon.equalsIgnoreCase("cond131.gif")
                        || icon.equalsIgnoreCase("cond135.gif") || icon.equalsIgnoreCase("cond136.gif") || icon.equalsIgnoreCase("cond137.gif")
                        || icon.equalsIgnoreCase("cond142.gif") || icon.equalsIgnoreCase("cond145.gif") || icon.equalsIgnoreCase("cond152.gif")
                        || icon.equalsIgnoreCase("cond153.gif") || icon.equalsIgnoreCase("cond155.gif") || icon.equalsIgnoreCase("cond157.gif")
                        || icon.equalsIgnoreCase("cond161.gif") || icon.equalsIgnoreCase("cond164.gif") || icon.equalsIgnoreCase("cond166.gif")
                        || icon.equalsIgnoreCase("cond168.gif") || icon.equalsIgnoreCase("cond169.gif") || icon.equalsIgnoreCase("cond171.gif")
                        || icon.equalsIgnoreCase("cond172.gif") || icon.equalsIgnoreCase("cond174.gif") || icon.equalsIgnoreCase("cond175.gif")) {
                    iconCode = 7;
                }
                else if (icon.equalsIgnoreCase("cond008.gif") || icon.equalsIgnoreCase("cond009.gif") || icon.equalsIgnoreCase("cond012.gif")
                        || icon.equalsIgnoreCase("cond032.gif") || icon.equalsIgnoreCase("cond040.gif") || icon.equalsIgnoreCase("cond044.gif")
                        || icon.equalsIgnoreCase("cond062.gif") || icon.equalsIgnoreCase("cond069.gif")) {
                    iconCode = 15;
                }
                else if (icon.equalsIgnoreCase("cond004.gif")) {
                    // Code 13 is produced only here and for accu_icon_03; no name in the /ig/ path
                    // list and no msn or twc number yields it.
                    iconCode = 13;
                }
                else if (icon.equalsIgnoreCase("cond050.gif") || icon.equalsIgnoreCase("cond158.gif")) {
                    iconCode = 17;
                }
                else if (icon.equalsIgnoreCase("cond052.gif") || icon.equalsIgnoreCase("cond058.gif") || icon.equalsIgnoreCase("cond162.gif")) {
                    // Among the path and URL file names, codes 8 and 9 come only from this branch
                    // and the next; in the /ig/ list no name gives either.
                    iconCode = 8;
                }
                else if (icon.equalsIgnoreCase("cond054.gif") || icon.equalsIgnoreCase("cond160.gif")) {
                    iconCode = 9;
                }

            } else if (icon.startsWith("accu_icon_")) {

                // Unlike the two branches above, nothing is stripped and the whole name is
                // compared, so the two-digit suffix must match exactly: accu_icon_1 finds nothing.
                // startsWith has already required the lowercase prefix and the suffix is digits,
                // so ignoring case changes no result here. Suffixes with no branch, such as 09,
                // 10, 27 or 28, leave the sentinel.
                if (icon.equalsIgnoreCase("accu_icon_01")) {
                    iconCode = 1;
                }

                else if (icon.equalsIgnoreCase("accu_icon_02")) {
                    iconCode = 12;
                }

                else if (icon.equalsIgnoreCase("accu_icon_03")) {
                    iconCode = 13;
                }

                else if (icon.equalsIgnoreCase("accu_icon_04") || icon.equalsIgnoreCase("accu_icon_36")) {
                    // accu_icon_04 and accu_icon_36 give 10 here, and accu_icon_06 and
                    // accu_icon_38 also give 10 below; 07 and 08 likewise both give 5. In an
                    // else-if chain, splitting or merging branches that share a code changes no
                    // result.
                    iconCode = 10;
                }

                else if (icon.equalsIgnoreCase("accu_icon_05")) {
                    iconCode = 6;
                }

                else if (icon.equalsIgnoreCase("accu_icon_06") || icon.equalsIgnoreCase("accu_icon_38")) {
                    iconCode = 10;
                }

                else if (icon.equalsIgnoreCase("accu_icon_07")) {
                    iconCode = 5;
                }

                else if (icon.equalsIgnoreCase("accu_icon_08")) {
                    iconCode = 5;
                }

                else if (icon.equalsIgnoreCase("accu_icon_11")) {
                    iconCode = 6;
                }

                else if (icon.equalsIgnoreCase("accu_icon_12")) {
                    iconCode = 8;
                }

                else if (icon.equalsIgnoreCase("accu_icon_13") || icon.equalsIgnoreCase("accu_icon_40")) {
                    iconCode = 2;
                }

                else if (icon.equalsIgnoreCase("accu_icon_14")) {
                    iconCode = 2;
                }

                else if (icon.equalsIgnoreCase("accu_icon_15")) {
                    iconCode = 16;
                }

                else if (icon.equalsIgnoreCase("accu_icon_16") || icon.equalsIgnoreCase("accu_icon_42") || icon.equalsIgnoreCase("accu_icon_17")) {
                    // accu_icon_16, 42 and 17 give 4 here; accu_icon_41, near the end of the
                    // chain, also gives 4.
                    iconCode = 4;
                }

                else if (icon.equalsIgnoreCase("accu_icon_18")) {
                    iconCode = 14;
                }

                else if (icon.equalsIgnoreCase("accu_icon_19")) {
                    iconCode = 15;
                }

                else if (icon.equalsIgnoreCase("accu_icon_20") || icon.equalsIgnoreCase("accu_icon_43")) {
                    iconCode = 3;
                }

                else if (icon.equalsIgnoreCase("accu_icon_21")) {
                    iconCode = 3;
                }

                else if (icon.equalsIgnoreCase("accu_icon_22")) {
                    iconCode = 15;
                }

                else if (icon.equalsIgnoreCase("accu_icon_23") || icon.equalsIgnoreCase("accu_icon_44")) {
                    iconCode = 3;
                }

                else if (icon.equalsIgnoreCase("accu_icon_24")) {
                    iconCode = 15;
                }

                else if (icon.equalsIgnoreCase("accu_icon_25")) {
                    iconCode = 7;
                }

                else if (icon.equalsIgnoreCase("accu_icon_26")) {
                    iconCode = 7;
                }

                else if (icon.equalsIgnoreCase("accu_icon_29")) {
                    iconCode = 7;
                }

                else if (icon.equalsIgnoreCase("accu_icon_30")) {
                    iconCode = 1;
                }

                else if (icon.equalsIgnoreCase("accu_icon_31")) {
                    iconCode = 15;
                }

                else if (icon.equalsIgnoreCase("accu_icon_32")) {
                    iconCode = 17;
                }

                else if (icon.equalsIgnoreCase("accu_icon_33")) {
                    iconCode = 1;
                }

                else if (icon.equalsIgnoreCase("accu_icon_34")) {
                    iconCode = 12;
                }

                else if (icon.equalsIgnoreCase("accu_icon_35")) {
                    iconCode = 11;
                }

                else if (icon.equalsIgnoreCase("accu_icon_37")) {
                    iconCode = 6;
                }

                else if (icon.equalsIgnoreCase("accu_icon_39")) {
                    iconCode = 2;
                }

                else if (icon.equalsIgnoreCase("accu_icon_41")) {
                    iconCode = 4;
                }
            } else if (icon.startsWith("msn_icon_")) {
                // These two forms carry a number rather than a file name, so each is handed to a
                // helper that parses it. The helper's result, including the sentinel, is passed
                // straight back.
                iconCode = getMsnIconCode(icon);
            } else if (icon.startsWith("twc_icon_")) {
                iconCode = getTwcIconCode(icon);
            }
        }
        // The method has this single exit, and each branch assigns iconCode at most once before it
        // is returned.
        return iconCode;
    }

    /**
     * Parses the text after msn_icon_ as a decimal int and maps it through the switch below.
     * Because the value is parsed rather than compared as text, leading zeros are accepted:
     * msn_icon_05 and msn_icon_5 both give 7. The caller has already confirmed the prefix, so icon
     * is non-null here.
     */
    private static int getMsnIconCode(String icon) {
        // Stays at the sentinel unless a case label matches.
        int iconCode = Integer.MIN_VALUE;
        int code;
        try {
            // parseInt throws for an empty remainder (msn_icon_ alone), for letters, and for
            // values beyond the int range; each of these lands in the catch.
            code = Integer.parseInt(icon.replace("msn_icon_", ""));
        } catch (Exception ex) {
            // -1 matches no case label, so a failed parse reaches default and the method returns
            // Integer.MIN_VALUE.
            code = -1;
        }
        // Every number from 0 to 47 has a case, and every label group ends in break, so a parsed
        // value in that range sets exactly one code. For example, 38 falls through with 37 and 47
        // to give 4. Values outside the range, including negatives, reach default.
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
            case 35:
                iconCode = 16;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 25:
                iconCode = 7;
                break;
            case 9:
            case 11:
                iconCode = 8;
                break;
            case 12:
            case 40:
                iconCode = 14;
                break;
            case 13:
            case 14:
                iconCode = 9;
                break;
            case 15:
            case 16:
            case 18:
            case 42:
            case 43:
                iconCode = 15;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                iconCode = 6;
                break;
            case 23:
            case 24:
                iconCode = 17;
                break;
            case 26:
                iconCode = 5;
                break;
            case 27:
            case 28:
                iconCode = 10;
                break;
            case 29:
            case 30:
                iconCode = 11;
                break;
            case 31:
            case 32:
            case 36:
                iconCode = 1;
                break;
            case 33:
            case 34:
                iconCode = 12;
                break;
            case 37:
            case 38:
            case 47:
                iconCode = 4;
                break;
            case 39:
            case 45:
                iconCode = 2;
                break;
            case 41:
            case 46:
                iconCode = 3;
                break;
            case 44:
                // 44 maps to 99; among all the input forms of getIconCode, 99 comes only from this
                // case and from the twc helper.
                iconCode = 99;
                break;
            // Reached only for numbers outside 0 to 47, including the -1 set on a failed parse, so
            // iconCode keeps the sentinel.
            default:
                break;
        }
        return iconCode;
    }

    /**
     * Uses the same parse-then-switch scheme as getMsnIconCode, with one difference in results.
     * Here 25 maps to 99 together with 44, whereas the msn helper maps 25 to 7. Every other number
     * from 0 to 47 gives the same code in both helpers, so a change meant for both must be made in
     * each switch.
     */
    private static int getTwcIconCode(String icon) {
        int iconCode = Integer.MIN_VALUE;
        int code;
        try {
            // As in the msn helper, an empty, non-numeric or out-of-range remainder throws and is
            // caught just below.
            code = Integer.parseInt(icon.replace("twc_icon_", ""));
        } catch (Exception ex) {
            // Chosen because no case label is negative, so a failed parse ends at default with the
            // sentinel.
            code = -1;
        }
        // Labels again cover every number from 0 to 47, each group ending in break; twc_icon_30,
        // for example, falls through with 29 to give 11.
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
            case 35:
                iconCode = 16;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                iconCode = 7;
                break;
            case 9:
            case 11:
                iconCode = 8;
                break;
            case 12:
            case 40:
                iconCode = 14;
                break;
            case 13:
            case 14:
                iconCode = 9;
                break;
            case 15:
            case 16:
            case 18:
            case 42:
            case 43:
                iconCode = 15;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                iconCode = 6;
                break;
            case 23:
            case 24:
                iconCode = 17;
                break;
            // 25 is grouped with 44 here, so twc_icon_25 returns 99; msn_icon_25 returns 7.
            case 25:
            case 44:
                iconCode = 99;
                break;
            case 26:
                iconCode = 5;
                break;
            case 27:
            case 28:
                iconCode = 10;
                break;
            case 29:
            case 30:
                iconCode = 11;
                break;
            case 31:
            case 32:
            case 36:
                iconCode = 1;
                break;
            case 33:
            case 34:
                iconCode = 12;
                break;
            case 37:
            case 38:
            case 47:
                iconCode = 4;
                break;
            case 39:
            case 45:
                iconCode = 2;
                break;
            case 41:
            case 46:
                iconCode = 3;
                break;
            // Only numbers outside 0 to 47 reach this point, including the -1 from a failed parse;
            // Integer.MIN_VALUE is returned unchanged.
            default:
                break;
        }
        return iconCode;
    }
}
