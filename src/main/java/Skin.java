/**
 * Provides a fixed set of int colors and maps numeric resource ids to resource paths. Each color
 * is computed once, when the class loads, by ColorUtils.halveRgb from three component arguments.
 * getImagePath switches on the id to pick a file name, adds a language suffix from
 * getLanguageSuffix for the localized ids, and returns the name prefixed with '/', or null when
 * the id has no case. Besides PNG images, the ids cover .aft fonts, .txc, .tip and .res texts, and
 * .mid sounds. The suffix is read from AGR.getInstance().language at call time, so localized paths
 * follow the language active when each path is requested.
 */
class Skin {
   
    /**
     * Every constant is initialised once, in textual order, the first time Skin is used, and that
     * includes the first getImagePath call. brownLight and brownMid below pass the same three
     * arguments as this one, but each is a separate expression, so editing one shade leaves the
     * others unchanged.
     */
    public static final int brownDark = ColorUtils.halveRgb(-64, -48, 0);

    /**
     * grayMid passes the same three arguments as gray.
     */
    public static final int gray = ColorUtils.halveRgb(-96, -96, -96);

    public static final int grayLight = ColorUtils.halveRgb(-32, -32, -32);

    /**
     * greenMid and greenLight repeat these three arguments.
     */
    public static final int greenDark = ColorUtils.halveRgb(-96, 0, -96);

    /**
     * Uses the components of brownDark with the first two swapped.
     */
    public static final int oliveBrown = 
        ColorUtils.halveRgb(-48, -64, 0);

    /**
     * tealMid and tealLight repeat these arguments, and tealSlate differs only in the third one.
     */
    public static final int tealDark = ColorUtils.halveRgb(0, -96, -96);

    /**
     * blueBright and blueMid are computed from exactly these three arguments as well.
     */
    public static final int blueLight = ColorUtils.halveRgb(32, 0, -96);

    public static final int blueBright = ColorUtils.halveRgb(32, 0, -96);

    public static final int brownLight = ColorUtils.halveRgb(-64, -48, 0);

    public static final int tealMid = ColorUtils.halveRgb(0, -96, -96);

    public static final int greenMid = ColorUtils.halveRgb(-96, 0, -96);

    public static final int blueMid = ColorUtils.halveRgb(32, 0, -96);

    public static final int brownMid = ColorUtils.halveRgb(-64, -48, 0);

    public static final int tealLight = ColorUtils.halveRgb(0, -96, -96);

    public static final int greenLight = ColorUtils.halveRgb(-96, 0, -96);

    public static final int black = ColorUtils.halveRgb(0, 0, 0);

    public static final int grayMid = ColorUtils.halveRgb(-96, -96, -96);

    public static final int slateDark = ColorUtils.halveRgb(0, -64, -112);

    public static final int slate = ColorUtils.halveRgb(-24, -36, -48);

    public static final int tealSlate = ColorUtils.halveRgb(0, -96, -112);

    public static final int red = ColorUtils.halveRgb(-256, 0, -256);

    public static final int orange = ColorUtils.halveRgb(32, -22, -72);

    public static final int purple = ColorUtils.halveRgb(-96, -64, -256);

    public static final int gold = ColorUtils.halveRgb(-128, -64, 0);
    
    public static final int blueDeep = ColorUtils.halveRgb(64, -80, -192);

    /**
     * Language 0 gives "_eng", 1 gives "_spa", and any other value, including a negative one,
     * gives an empty suffix. With an empty suffix the concat chains below produce plain names, so
     * id 124 then resolves to "/Title.png".
     */
    private static String getLanguageSuffix() {
        final int language = AGR.getInstance().language;
        // The language is read on every call rather than cached, so a change in AGR takes effect
        // on the next path request without reinitialising Skin; AGR.getInstance() must already
        // return an instance.
        if (language == 0) {
            return "_eng";
        } else if (language == 1) {
            return "_spa";
        } else {
            return "";
        }
    }

    /**
     * Returns null for any id without a case: 4, 82, 126 to 142, 175, 177, 195 to 197, and every
     * id below 0 or above 212, so callers must check for null before loading. Some ids share one
     * file: 14 and 31 both give Coin.png, and 15 and 53 both give StickyPlatform.png.
     */
    public static String getImagePath(int imageType) {
        // Stays null when no case matches, and that is what selects the null return at the end.
        String fileName = null;
        switch (imageType) {
            // Ids 0 to 3 name background files whose numbers jump from 1 to 5; id 4 has no case
            // and returns null.
            case 0: {
                fileName = "Bkg1.png";
                break;
            }
            case 1: {
                fileName = "Bkg5.png";
                break;
            }
            case 2: {
                fileName = "Bkg6.png";
                break;
            }
            case 3: {
                fileName = "Bkg7.png";
                break;
            }
            // From here to id 19 the ids run without a gap; ids 16 to 19 alternate, with even ids
            // giving Horz files and odd ids giving Vert files.
            case 5: {
                fileName = "Armadillo.png";
                break;
            }
            case 6: {
                fileName = "Monster1.png";
                break;
            }
            case 7: {
                fileName = "Monster2.png";
                break;
            }
            case 8: {
                fileName = "SingleSpring.png";
                break;
            }
            case 9: {
                fileName = "Stopper.png";
                break;
            }
            case 10: {
                fileName = "Spike.png";
                break;
            }
            case 11: {
                fileName = "MovableBlock.png";
                break;
            }
            case 12: {
                fileName = "Ball.png";
                break;
            }
            case 13: {
                fileName = "Bomb.png";
                break;
            }
            // Coin.png is also returned for id 31, so two ids load the same file.
            case 14: {
                fileName = "Coin.png";
                break;
            }
            // StickyPlatform.png is also returned for id 53.
            case 15: {
                fileName = "StickyPlatform.png";
                break;
            }
            case 16: {
                fileName = "HorzBullet.png";
                break;
            }
            case 17: {
                fileName = "VertBullet.png";
                break;
            }
            case 18: {
                fileName = "HorzRocket.png";
                break;
            }
            case 19: {
                fileName = "VertRocket.png";
                break;
            }
            
            case 20: {
                fileName = "Wall.png";
                break;
            }
            case 21: {
                fileName = "Hedge.png";
                break;
            }
            // Rock, bush and cactus files come in numbered threes at ids 22 to 24, 25 to 27 and 28
            // to 30, so each file number is the id minus the group's first id, plus one; for
            // example, id 26 gives "/Bush2.png".
            case 22: {
                fileName = "Rock1.png";
                break;
            }
            case 23: {
                fileName = "Rock2.png";
                break;
            }
            case 24: {
                fileName = "Rock3.png";
                break;
            }
            case 25: {
                fileName = "Bush1.png";
                break;
            }
            case 26: {
                fileName = "Bush2.png";
                break;
            }
            case 27: {
                fileName = "Bush3.png";
                break;
            }
            case 28: {
                fileName = "Cactus1.png";
                break;
            }
            case 29: {
                fileName = "Cactus2.png";
                break;
            }
            case 30: {
                fileName = "Cactus3.png";
                break;
            }
            // Same file as id 14.
            case 31: {
                fileName = "Coin.png";
                break;
            }
            case 32: {
                fileName = "Gate.png";
                break;
            }
            case 33: {
                fileName = "RetractingSpikes.png";
                break;
            }
            case 34: {
                fileName = "OneWayDoor.png";
                break;
            }
            case 35: {
                fileName = "TwoWayDoor.png";
                break;
            }
            case 36: {
                fileName = "Wedge.png";
                break;
            }
            case 37: {
                fileName = "Shooter.png";
                break;
            }
            case 38: {
                fileName = "Fan.png";
                break;
            }
            case 39: {
                fileName = "AboveGroundTunnel.png";
                break;
            }
            case 40: {
                fileName = "LargeLiquid.png";
                break;
            }
            case 41: {
                fileName = "Canyon.png";
                break;
            }
            case 42: {
                fileName = "Bridge.png";
                break;
            }
            // Flowers take ids 43 to 45, pebbles 46 and 47, and weeds 48 and 49, each numbered
            // from 1 within its group.
            case 43: {
                fileName = "Flowers1.png";
                break;
            }
            case 44: {
                fileName = "Flowers2.png";
                break;
            }
            case 45: {
                fileName = "Flowers3.png";
                break;
            }
            case 46: {
                fileName = "Pebbles1.png";
                break;
            }
            case 47: {
                fileName = "Pebbles2.png";
                break;
            }
            case 48: {
                fileName = "Weeds1.png";
                break;
            }
            case 49: {
                fileName = "Weeds2.png";
                break;
            }
            case 50: {
                fileName = "DirtArrow.png";
                break;
            }
            case 51: {
                fileName = "BullSkull.png";
                break;
            }
            case 52: {
                fileName = "Aligner.png";
                break;
            }
            // Same file as id 15.
            case 53: {
                fileName = "StickyPlatform.png";
                break;
            }
            case 54: {
                fileName = "Switch.png";
                break;
            }
            case 55: {
                fileName = "BelowGroundTunnel.png";
                break;
            }
            case 56: {
                fileName = "TunnelFloor.png";
                break;
            }
            case 57: {
                fileName = "ShooterFloor.png";
                break;
            }
            // These three names start in lower case, unlike the image names around them, and are
            // returned exactly as written.
            case 58: {
                fileName = "fruit1.png";
                break;
            }
            case 59: {
                fileName = "fruit2.png";
                break;
            }
            case 60: {
                fileName = "fruit3.png";
                break;
            }
            case 61: {
                fileName = "ExplodingObstacle.png";
                break;
            }
            case 62: {
                fileName = "ExplodingRocket.png";
                break;
            }
            case 63: {
                fileName = "ExplodingBomb.png";
                break;
            }
            case 64: {
                fileName = "Arrow.png";
                break;
            }
            case 65: {
                fileName = "SpeedBurstCloud.png";
                break;
            }
            case 66: {
                fileName = "FanLines.png";
                break;
            }
            case 67: {
                fileName = "WaterSplash.png";
                break;
            }
            case 68: {
                fileName = "SwitchCounter.png";
                break;
            }
            case 69: {
                fileName = "NotchShort.png";
                break;
            }
            case 70: {
                fileName = "ArmadilloGhost.png";
                break;
            }
            // The points value in the file name is (id - 70) * 100, so id 72 yields "/Pts200.png".
            case 71: {
                fileName = "Pts100.png";
                break;
            }
            case 72: {
                fileName = "Pts200.png";
                break;
            }
            case 73: {
                fileName = "Pts300.png";
                break;
            }
            case 74: {
                fileName = "CoinIndicator.png";
                break;
            }
            case 75: {
                fileName = "StatusBar.png";
                break;
            }
            case 76: {
                fileName = "Coins.png";
                break;
            }
            case 77: {
                fileName = "Time.png";
                break;
            }
            case 78: {
                fileName = "Moves.png";
                break;
            }
            case 79: {
                fileName = "Score.png";
                break;
            }
            case 80: {
                fileName = "Digits.png";
                break;
            }
            // Id 82 has no case, so the ids jump from 81 to 83.
            case 81: {
                fileName = "AALogo.png";
                break;
            }
            
            // borders
            case 83: {
                // There are three border sets of four files each, always in the order top, bottom,
                // left, right: ids 83 to 86, 87 to 90 and 91 to 94. The set number is therefore
                // (id - 83) / 4 + 1, so id 90 is set 2, right.
                fileName = "FancyBorder1Top.png";
                break;
            }
            case 84: {
                fileName = "FancyBorder1Bottom.png";
                break;
            }
            case 85: {
                fileName = "FancyBorder1Left.png";
                break;
            }
            case 86: {
                fileName = "FancyBorder1Right.png";
                break;
            }
            case 87: {
                fileName = "FancyBorder2Top.png";
                break;
            }
            case 88: {
                fileName = "FancyBorder2Bottom.png";
                break;
            }
            case 89: {
                fileName = "FancyBorder2Left.png";
                break;
            }
            case 90: {
                fileName = "FancyBorder2Right.png";
                break;
            }
            case 91: {
                fileName = "FancyBorder3Top.png";
                break;
            }
            case 92: {
                fileName = "FancyBorder3Bottom.png";
                break;
            }
            case 93: {
                fileName = "FancyBorder3Left.png";
                break;
            }
            case 94: {
                fileName = "FancyBorder3Right.png";
                break;
            }
            
            // selectors
            case 95: {
                // Id 96 sits between the selector and the groups but returns Medal.png.
                // SelectGroup1 to SelectGroup9 take ids 97 to 105 in order, so a group's id is 96
                // plus its number.
                fileName = "Selector.png";
                break;
            }
            case 96: {
                fileName = "Medal.png";
                break;
            }
            case 97: {
                fileName = "SelectGroup1.png";
                break;
            }
            case 98: {
                fileName = "SelectGroup2.png";
                break;
            }
            case 99: {
                fileName = "SelectGroup3.png";
                break;
            }
            case 100: {
                fileName = "SelectGroup4.png";
                break;
            }
            case 101: {
                fileName = "SelectGroup5.png";
                break;
            }
            case 102: {
                fileName = "SelectGroup6.png";
                break;
            }
            case 103: {
                fileName = "SelectGroup7.png";
                break;
            }
            case 104: {
                fileName = "SelectGroup8.png";
                break;
            }
            case 105: {
                fileName = "SelectGroup9.png";
                break;
            }
            
            // other ui
            case 106: {
                // Ids 106 to 109 are the scroll parts. Ids 110 to 113 are left and right arrow
                // pairs, large before small, and id 114 closes this run.
                fileName = "ScrollUpArrow.png";
                break;
            }
            case 107: {
                fileName = "ScrollDownArrow.png";
                break;
            }
            case 108: {
                fileName = "ScrollTrack.png";
                break;
            }
            case 109: {
                fileName = "ScrollTab.png";
                break;
            }
            case 110: {
                fileName = "LargeFieldChoiceLeftArrow.png";
                break;
            }
            case 111: {
                fileName = "LargeFieldChoiceRightArrow.png";
                break;
            }
            case 112: {
                fileName = "SmallFieldChoiceLeftArrow.png";
                break;
            }
            case 113: {
                fileName = "SmallFieldChoiceRightArrow.png";
                break;
            }
            case 114: {
                fileName = "Lock.png";
                break;
            }
            
            case 115: {
                fileName = "PBSegment.png";
                break;
            }
            
            case 116: {
                fileName = "HorzBoard.png";
                break;
            }
            case 117: {
                fileName = "VertBoard.png";
                break;
            }
            
            case 118: {
                fileName = "WoodFrame.png";
                break;
            }
            case 119: {
                fileName = "WoodBg.png";
                break;
            }
            case 120: {
                fileName = "PaperFrame.png";
                break;
            }
            
            // dialogs
            case 121: {
                // Dialog ids 121 and 122 are followed directly by the two localized ids.
                fileName = "Wait.png";
                break;
            }
            case 122: {
                fileName = "Checkers.png";
                break;
            }
            
            // logos
            case 123: {
                // Both names here take the language suffix, so with language 0, id 123 gives
                // "/Level_eng.png" and id 124 gives "/Title_eng.png".
                fileName = "Level".concat(getLanguageSuffix()).concat(".png");
                break;
            }
            case 124: {
                fileName = "Title".concat(getLanguageSuffix()).concat(".png");
                break;
            }
            
            // This is the last id before the gap from 126 to 142, all of which return null.
            case 125: {
                fileName = "previewframes.png";
                break;
            }
            
            // fonts
            case 143: {
                // Font ids 143 and 144 return .aft files under the same '/' prefix, so not every
                // result of this method is an image.
                fileName = "fontsmall.aft";
                break;
            }
            case 144: {
                fileName = "fontlarge.aft";
                break;
            }
            
            // localized texts
            case 145: {
                // Each text name is built as base, then suffix, then extension; for example, id
                // 145 with language 1 gives "/help_how_to_play_spa.txc". Ids 145 to 155 are all
                // localized, and id 150 ends in .tip and id 155 in .res instead of .txc.
                fileName = "help_how_to_play".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 146: {
                fileName = "help_obstacles".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 147: {
                fileName = "help_dangers".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 148: {
                fileName = "help_specials".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 149: {
                fileName = "help_about".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 150: {
                fileName = "tips".concat(getLanguageSuffix()).concat(".tip");
                break;
            }
            case 151: {
                fileName = "ending".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 152: {
                fileName = "demoover".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 153: {
                fileName = "unlockgroup".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 154: {
                fileName = "beatgroup".concat(getLanguageSuffix()).concat(".txc");
                break;
            }
            case 155: {
                fileName = "text".concat(getLanguageSuffix()).concat(".res");
                break;
            }
            
            // sounds
            case 156: {
                // Sound ids run from 156 to 194, with 175 and 177 missing; none of these names
                // take the language suffix, so id 156 always gives "/levelstart.mid".
                fileName = "levelstart.mid";
                break;
            }
            case 157: {
                fileName = "armadillo.mid";
                break;
            }
            case 158: {
                fileName = "levelselect.mid";
                break;
            }
            case 159: {
                fileName = "charge.mid";
                break;
            }
            case 160: {
                fileName = "death2.mid";
                break;
            }
            case 161: {
                fileName = "levelsuccess_start.mid";
                break;
            }
            case 162: {
                fileName = "levelsuccess_end.mid";
                break;
            }
            case 163: {
                fileName = "levelcomplete.mid";
                break;
            }
            case 164: {
                fileName = "crash.mid";
                break;
            }
            case 165: {
                fileName = "break.mid";
                break;
            }
            case 166: {
                fileName = "falling.mid";
                break;
            }
            case 167: {
                fileName = "gateopen.mid";
                break;
            }
            case 168: {
                fileName = "gateclos.mid";
                break;
            }
            case 169: {
                fileName = "money.mid";
                break;
            }
            case 170: {
                fileName = "freeze.mid";
                break;
            }
            case 171: {
                fileName = "unfreeze.mid";
                break;
            }
            case 172: {
                fileName = "suckblow.mid";
                break;
            }
            case 173: {
                fileName = "reverse.mid";
                break;
            }
            case 174: {
                fileName = "volume.mid";
                break;
            }
            // Id 175 has no case, and neither does 177 below.
            case 176: {
                fileName = "push.mid";
                break;
            }
            case 178: {
                fileName = "ballcollision.mid";
                break;
            }
            case 179: {
                fileName = "stickystop.mid";
                break;
            }
            case 180: {
                fileName = "eatfood.mid";
                break;
            }
            case 181: {
                fileName = "objplunge.mid";
                break;
            }
            case 182: {
                fileName = "rocketexplode.mid";
                break;
            }
            case 183: {
                fileName = "aligner.mid";
                break;
            }
            case 184: {
                fileName = "tunnelenter.mid";
                break;
            }
            case 185: {
                fileName = "tunnelexit.mid";
                break;
            }
            case 186: {
                fileName = "wind.mid";
                break;
            }
            case 187: {
                fileName = "rotate.mid";
                break;
            }
            case 188: {
                fileName = "killmonster.mid";
                break;
            }
            case 189: {
                fileName = "spikesup.mid";
                break;
            }
            case 190: {
                fileName = "spikesdown.mid";
                break;
            }
            case 191: {
                fileName = "wedge.mid";
                break;
            }
            case 192: {
                fileName = "laser.mid";
                break;
            }
            case 193: {
                fileName = "laserson.mid";
                break;
            }
            case 194: {
                fileName = "lasersoff.mid";
                break;
            }
            
            // Ids 195 to 197 have no case. Ids 198 to 202 give the five button images: up, down,
            // left, right, select.
            case 198: {
                fileName = "ButtonUp.png";
                break;
            }
            
            case 199: {
                fileName = "ButtonDown.png";
                break;
            }
            
            case 200: {
                fileName = "ButtonLeft.png";
                break;
            }
            
            case 201: {
                fileName = "ButtonRight.png";
                break;
            }
            
            case 202: {
                fileName = "ButtonSelect.png";
                break;
            }
            
            // Ids 203 to 207 and 208 to 212 form two sets in the same order: the whole splash,
            // then the top, bottom, left and right pieces. The second set adds _browntint to each
            // name, so id 211 is id 206 plus five and gives "/GameSplash_browntintLeft.png".
            case 203: {
                fileName = "GameSplash.png";
                break;
            }
            
            case 204: {
                fileName = "GameSplashTop.png";
                break;
            }
            
            case 205: {
                fileName = "GameSplashBottom.png";
                break;
            }
            
            case 206: {
                fileName = "GameSplashLeft.png";
                break;
            }
            
            case 207: {
                fileName = "GameSplashRight.png";
                break;
            }
            
            case 208: {
                fileName = "GameSplash_browntint.png";
                break;
            }
            
            case 209: {
                fileName = "GameSplash_browntintTop.png";
                break;
            }
            
            case 210: {
                fileName = "GameSplash_browntintBottom.png";
                break;
            }
            
            case 211: {
                fileName = "GameSplash_browntintLeft.png";
                break;
            }
            
            case 212: {
                fileName = "GameSplash_browntintRight.png";
                break;
            }
        }
        // The '/' is added here for every matched id, so the names in the cases are written
        // without it; for example, id 0 gives "/Bkg1.png".
        if (fileName != null) {
            return "/".concat(fileName);
        } else {
            // fileName is null on this branch, so the method returns null.
            return fileName;
        }
    }
}
