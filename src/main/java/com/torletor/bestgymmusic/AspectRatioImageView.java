/*
 * Measures an ImageView so that its drawable keeps its aspect ratio inside the space it is given.
 * The constructor reads, once, a bit set of sides to adjust, an optional ancestor id and two
 * ratios from styled attributes. onMeasure first works out the available content size from the
 * measure specs and may lower it to a fraction of the named ancestor's size. It then picks one of
 * four branches by the adjust flags and hands EXACTLY specs, or the original specs, to
 * ImageView.onMeasure.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean adjustHeight;
  private final boolean adjustWidth;
  private final double heightRatio;
  private final int parentId;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit set. Bit 1 adjusts the width and bit 2 the height, so the value 3
    // adjusts both.
    this.adjustWidth = (t.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    this.adjustHeight = (t.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // NO_ID means no ancestor caps the available size.
    this.parentId = t.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    // Both ratios default to 1.0.
    this.widthRatio = t.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = t.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // The TypedArray is released only after all five values have been read from it, and it must
    // not be used after this call.
    t.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int intrinsicHeight;
    int intrinsicWidth;
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int totalHorizontal = getPaddingLeft() + getPaddingRight();
    int totalVertical = getPaddingTop() + getPaddingBottom();
    // Available content size is the spec size minus padding. It goes negative when the padding
    // exceeds the spec size. An UNSPECIFIED side sets no limit.
    double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : (double) (widthSize - totalHorizontal);
    double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : (double) (heightSize - totalVertical);
    // The ancestor cap is skipped when no parentId is set or when both ratios are 1.0. For
    // example, with a host whose layout width is 400, widthRatio 0.5 and 20 px of horizontal
    // padding, the cap is 400*0.5-20 = 180, so a maxWidth of 300 becomes 180.
    if (!(this.parentId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
      View hostView = getParent() instanceof View ? (View) getParent() : null;
      // Climbs the parents until the id matches. If no ancestor matches, hostView ends up null at
      // the root, whose parent is not a View, and no cap applies.
      while (hostView != null) {
        if (hostView.getId() == this.parentId) {
          break;
        }
        hostView = hostView.getParent() instanceof View ? (View) hostView.getParent() : null;
      }
      if (hostView != null) {
        ViewGroup.LayoutParams params = hostView.getLayoutParams();
        if (params != null) {
          double height;
          double width;
          // A positive layout size is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
          // negative constants, so in those cases the host's last measured size is used instead,
          // and that size is 0 before the host's first measure.
          if (params.width > 0) {
            width = (((double) params.width) * this.widthRatio) - ((double) totalHorizontal);
          } else {
            width = (((double) hostView.getMeasuredWidth()) * this.widthRatio) - ((double) totalHorizontal);
          }
          if (params.height > 0) {
            height = (((double) params.height) * this.heightRatio) - ((double) totalVertical);
          } else {
            height = (((double) hostView.getMeasuredHeight()) * this.heightRatio) - ((double) totalVertical);
          }
          // The cap can only lower a limit, and it is ignored when it is zero or negative.
          if (height > 0.0d && maxHeight > height) {
            maxHeight = height;
          }
          if (width > 0.0d && maxWidth > width) {
            maxWidth = width;
          }
        }
      }
    }
    Drawable d = getDrawable();
    if (d == null) {
      // Without a drawable there is no ratio to keep, so plain ImageView measuring applies.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else if (this.adjustWidth && this.adjustHeight) {
      double iw = (double) d.getIntrinsicWidth();
      double ih = (double) d.getIntrinsicHeight();
      // Drawables such as colors report -1 for their intrinsic size, so there is no ratio to scale
      // by.
      if (iw <= 0.0d || ih <= 0.0d) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // The smaller of the two scale factors makes both sides fit. For example, a 200x100
        // drawable with a 300x120 limit gives min(1.5, 1.2) = 1.2, which yields 240x120 plus
        // padding. When only one side is limited, the other side is infinite and min picks the
        // finite factor.
        double scale = Math.min(Math.abs(maxWidth / iw), Math.abs(maxHeight / ih));
        if (Double.isInfinite(scale)) {
          // Neither side is limited: the drawable keeps its own size.
          scale = 1.0d;
        }
        // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added back
        // because EXACTLY specs cover the whole view.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((iw * scale) + 0.5d) + totalHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((scale * ih) + 0.5d) + totalVertical, MeasureSpec.EXACTLY));
      }
    } else if (this.adjustWidth) {
      intrinsicWidth = d.getIntrinsicWidth();
      intrinsicHeight = d.getIntrinsicHeight();
      // The width spec is kept, and the height is derived from maxWidth. For example, a 200x100
      // drawable with maxWidth 300 gives a height of 100*300/200 = 150 plus vertical padding. If
      // the width is unconstrained, there is no width to derive from.
      if (intrinsicWidth > 0 && !Double.isInfinite(maxWidth)) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((((double) intrinsicHeight) * maxWidth) / ((double) intrinsicWidth) + 0.5d) + totalVertical, MeasureSpec.EXACTLY));
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (this.adjustHeight) {
      intrinsicHeight = d.getIntrinsicHeight();
      intrinsicWidth = d.getIntrinsicWidth();
      // This mirrors the width case: the height spec is kept and the width is derived from
      // maxHeight. For example, a 200x100 drawable with maxHeight 50 gives a width of 100 plus
      // horizontal padding.
      if (intrinsicHeight > 0 && !Double.isInfinite(maxHeight)) {
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((((double) intrinsicWidth) * maxHeight) / ((double) intrinsicHeight) + 0.5d) + totalHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
