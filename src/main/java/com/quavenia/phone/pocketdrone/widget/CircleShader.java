/*
 * A view whose onDraw paints thirty stacked ovals filled with a repeating red-to-green gradient at
 * fixed pixel coordinates, ignoring the view's own size. All four constructors chain to the
 * four-argument super constructor.
 */
package com.quavenia.phone.pocketdrone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 绘制渐变椭圆
 */
public class CircleShader extends View {

    public CircleShader(Context context) {
        this(context, null);
    }

    public CircleShader(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleShader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CircleShader(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint and gradient are rebuilt on every draw; once the shader is set, it supplies the
        // fill instead of the blue colour.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);

        //渐变效果
        LinearGradient linearGradient = new LinearGradient(0, 0, 40, 60,
                new int[]{Color.RED, Color.GREEN}, null, Shader.TileMode.REPEAT);
        // The gradient spans (0,0) to (40,60) and REPEAT tiles it, so the colours cycle many times
        // across each oval rather than stretching over it once.
        paint.setShader(linearGradient);
        for (int i = 0; i < 30; i++) {
            // Each step shifts the oval 0.1 px right and 2 px down: i=0 draws (80,80)-(500,300),
            // and i=29 draws (82.9,138)-(502.9,358), which stacks into a thick band.
            canvas.drawOval(new RectF(80 + i * 0.1f, 80 + i * 2f, 500 + i * 0.1f, 300 + i * 2f), paint);
        }

    }
}
