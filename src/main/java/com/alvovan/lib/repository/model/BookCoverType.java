/*
 * Maps the integer cover codes stored with a game to cover types, accent colours, background
 * patterns and book drawables. typeWithInt is the shared decoder, and coverResourceFromInt goes
 * through it. nextCoverTypeForInt cycles codes over the first ten types so callers can step
 * through the selectable covers.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Color;
import android.view.View;

import com.alvovan.lib.R;

public class BookCoverType {
    /**
     * Declaration order matches the codes typeWithInt accepts, from GREEN at 0 to COUNT at 11.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static enum Type {
        GREEN,
        PURPLE,
        PINK,
        RED,
        YELLOW,
        BLUE,
        RED_PATTERN,
        GREEN_PATTERN,
        PURPLE_PATTERN,
        PINK_PATTERN,
        TRANSPARENT,
        COUNT
    }

    public static final int COUNT = 10;
    /**
     * Codes outside 0 to 11, negatives included, fall back to GREEN instead of failing.
     */
    public static Type typeWithInt(int val) {
        switch (val) {
            case 0:
                return Type.GREEN;
            case 1:
                return Type.PURPLE;
            case 2:
                return Type.PINK;
            case 3:
                return Type.RED;
            case 4:
                return Type.YELLOW;
            case 5:
                return Type.BLUE;
            case 6:
                return Type.RED_PATTERN;
            case 7:
                return Type.GREEN_PATTERN;
            case 8:
                return Type.PURPLE_PATTERN;
            case 9:
                return Type.PINK_PATTERN;
            case 10:
                return Type.TRANSPARENT;
            case 11:
                return Type.COUNT;
            default:
                return Type.GREEN;
        }
    }

    /**
     * Each pattern variant shares its plain colour. TRANSPARENT and COUNT match no case and return
     * 0, which as an ARGB colour is fully transparent black.
     */
    public static int colorForType(Type cType) {
        int color = 0;
        switch (cType) {
            case GREEN:
            case GREEN_PATTERN:
                color = Color.rgb(121, 200, 67);
                break;
            case PURPLE:
            case PURPLE_PATTERN:
                color = Color.rgb(113, 102, 167);
                break;
            case PINK:
            case PINK_PATTERN:
                color = Color.rgb(195, 114, 214);
                break;
            case RED:
            case RED_PATTERN:
                color = Color.rgb(215, 65, 67);
                break;
            case YELLOW:
                color = Color.rgb(255, 183, 0);
                break;
            case BLUE:
                color = Color.rgb(15, 166, 219);

        }
        return color;
    }

    /**
     * Steps to the next code and wraps after 9, so codes cycle only through GREEN to PINK_PATTERN.
     * Both 9 and 10 give 0, and 11 gives 12 > 9, which is also 0.
     */
    public static int nextCoverTypeForInt(int toInt) {
        int result = toInt + 1;
        if (result > 9) {
            result = 0;
        }
        return result;
    }

    /**
     * Only the four pattern types get the pattern drawable; resource 0 clears the background for
     * every other type.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void setBackgroundResource(View v, Type val) {
        switch (val) {
            case GREEN_PATTERN:
            case PURPLE_PATTERN:
            case PINK_PATTERN:
            case RED_PATTERN:
                v.setBackgroundResource(R.drawable.rect_pattern);
                break;

            default:
                v.setBackgroundResource(0);
                break;
        }
    }

    /**
     * Decodes through typeWithInt, so 42 becomes GREEN and gets book_green. Codes 10 (TRANSPARENT)
     * and 11 (COUNT) reach the default book_in_progress drawable.
     */
    public static int coverResourceFromInt(int val) {
        Type cType = typeWithInt(val);
        int resource;
        switch (cType) {
            case GREEN:
                resource = R.drawable.book_green;
                break;
            case GREEN_PATTERN:
                resource = R.drawable.book_green_pattern;
                break;
            case PURPLE:
                resource = R.drawable.book_purple;
                break;
            case PURPLE_PATTERN:
                resource = R.drawable.book_purple_pattern;
                break;
            case PINK:
                resource = R.drawable.book_pink;
                break;
            case PINK_PATTERN:
                resource = R.drawable.book_pink_pattern;
                break;
            case RED:
                resource = R.drawable.book_red;
                break;
            case RED_PATTERN:
                resource = R.drawable.book_red_pattern;
                break;
            case YELLOW:
                resource = R.drawable.book_yellow;
                break;
            case BLUE:
                resource = R.drawable.book_blue;
                break;
            default:
                resource = R.drawable.book_in_progress;
        }
        return resource;
    }
}
