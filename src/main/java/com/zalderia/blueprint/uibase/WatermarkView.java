/*
 * Draws a diagonal, tiled watermark. The view owns a WatermarkDrawable, hands it new text lines
 * through setWatermark, and on every draw sizes it to the view's full area before drawing it. The
 * drawable rotates the canvas about the centre and tiles text blocks over a square sized by the
 * diagonal, so the rotated grid still covers every corner. It can also be drawn straight onto
 * another canvas without bounds.
 */
package com.zalderia.blueprint.uibase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 页面上的水印层：把几行文字 (如用户名、工号) 斜着平铺满整个视图。不拦截触摸。
 */
public class WatermarkView extends View {

    public WatermarkDrawable drawable;

    public WatermarkView(Context context) {
        this(context, null);
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Faint text at alpha 30 of 255 with a light shadow, 60dp gaps between blocks, 14sp text,
        // tilted 30 degrees.
        drawable = new WatermarkDrawable(context, Color.argb(30, 0, 0, 0), Color.argb(30, 255, 255, 255),
                3, dp(60), sp(14), 30);
    }

    /**
     * 设置水印文字，每个元素一行；null 或空数组不显示水印。
     */
    public void setWatermark(String[] lines) {
        drawable.setLines(lines);
        // invalidate is needed because the drawable has no callback set here, so the
        // invalidateSelf inside setLines does not reach this view.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds follow the current view size at every draw, so size changes need no separate
        // handling.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }

    public final int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public final int sp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * 斜向平铺的多行文字。尺寸均为像素。没有设置 bounds 时铺满整个画布 (用于直接画在图片上)。
     */
    public static class WatermarkDrawable extends Drawable {
        public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 相邻两块文字之间的间距
         */
        public int gap;
        /**
         * 文字逆时针倾斜的角度
         */
        public int degrees;
        public String[] lines;

        /**
         * @param textColor    文字颜色
         * @param shadowColor  文字阴影颜色 (使文字在深浅背景上都能看出)
         * @param shadowRadius 阴影半径
         * @param gap          相邻两块文字之间的间距
         * @param textSize     文字大小
         * @param degrees      倾斜角度
         */
        public WatermarkDrawable(Context context, int textColor, int shadowColor, int shadowRadius, int gap,
                                 int textSize, int degrees) {
            this.gap = gap;
            this.degrees = degrees;
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        }

        public void setLines(String[] lines) {
            this.lines = lines;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // The array is read once into a local so the whole pass uses the same array.
            String[] lines = this.lines;
            if (lines == null || lines.length == 0) {
                return;
            }
            Rect bounds = getBounds();
            // Empty bounds mean the whole canvas, as when the drawable is drawn directly onto an
            // image.
            int width = bounds.isEmpty() ? canvas.getWidth() : bounds.width();
            int height = bounds.isEmpty() ? canvas.getHeight() : bounds.height();
            int left = bounds.isEmpty() ? 0 : bounds.left;
            int top = bounds.isEmpty() ? 0 : bounds.top;
            if (width <= 0 || height <= 0) {
                return;
            }

            float lineHeight = paint.getFontSpacing();
            float ascent = paint.getFontMetrics().ascent;
            float blockWidth = 0;
            for (String line : lines) {
                if (line != null) {
                    blockWidth = Math.max(blockWidth, paint.measureText(line));
                }
            }
            // If every line is null or empty the width is 0 and nothing is drawn.
            if (blockWidth <= 0) {
                return;
            }
            float cellWidth = blockWidth + gap;
            // One cell holds the whole text block plus the gap; for example, 2 lines with 20px
            // font spacing and a 120px gap give a cell 160px tall.
            float cellHeight = lineHeight * lines.length + gap;

            // 旋转后仍要铺满, 所以按对角线长度铺一个正方形
            float centerX = left + width / 2f;
            float centerY = top + height / 2f;
            // Half the diagonal: for a 300×400 area this is 250, so a 500×500 square around the
            // centre covers the area at any rotation angle.
            float half = (float) Math.sqrt((double) width * width + (double) height * height) / 2f;

            canvas.save();
            // Clipping keeps tiles from the oversized square out of the area outside the bounds.
            canvas.clipRect(left, top, left + width, top + height);
            // A negative angle rotates the canvas counter-clockwise.
            canvas.rotate(-degrees, centerX, centerY);
            int row = 0;
            for (float y = centerY - half; y < centerY + half; y += cellHeight, row++) {
                // 奇数行错开半格
                float startX = centerX - half - (row % 2 == 1 ? cellWidth / 2 : 0);
                for (float x = startX; x < centerX + half; x += cellWidth) {
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i] != null) {
                            // ascent is negative, so subtracting it moves the baseline down,
                            // placing the top of line i at y plus i line heights.
                            canvas.drawText(lines[i], x, y + i * lineHeight - ascent, paint);
                        }
                    }
                }
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Replaces the alpha of the text colour, including the default 30, rather than scaling
            // it.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the text pixels are painted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
