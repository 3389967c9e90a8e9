/*
 * Robolectric tests that build the app's custom views in code, feed them attributes through built
 * attribute sets, and drive measuring, drawing, view state and attach or detach to check how each
 * one reacts. Most tests use their own views on the application context, but the texture-limit
 * test reads static BitmapLimits fields and the interstitial tests go through
 * AdManager.interstitialHelper and the static receiver fields of InterstitialHelperBase, so those
 * results depend on state that outlives a single view. Where work is posted or broadcast, the main
 * looper is idled before anything is asserted.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	/**
	 * The application context has no window, so views built from it stay detached until a test
	 * adds them to an activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A parent measured with an EXACTLY spec takes that size whatever its children ask for;
	 * exactly(100) makes the FrameLayout 100 px square.
	 */
	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewScalesDrawableAndIsCappedByItsParentIdAncestor() {
		ShapeDrawable drawable = new ShapeDrawable();
		// The intrinsic size of 200 by 100 gives the drawable a 2:1 ratio, which is all the view
		// has to scale from.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);

		// With both dimensions adjustable, the width grows to the 300 px bound and the height
		// follows the ratio: 300 * 100 / 200 = 150.
		AspectRatioImageView free = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, "width|height").build());
		free.setImageDrawable(drawable);
		free.measure(atMost300, atMost300);
		assertEquals(300, free.getMeasuredWidth());
		assertEquals(150, free.getMeasuredHeight());
		// In a scrolling container the height is UNSPECIFIED with size 0: only the width limits.
		free.measure(atMost300, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, free.getMeasuredWidth());
		assertEquals(150, free.getMeasuredHeight());

		// A 200 px wide host with widthRatio 0.5 leaves 100 px: the image keeps its 2:1 ratio.
		AspectRatioImageView capped = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, "width|height")
			.addAttribute(R.attr.parentId, "@id/recycler")
			.addAttribute(R.attr.widthRatio, "0.5").build());
		capped.setImageDrawable(drawable);
		FrameLayout host = new FrameLayout(context);
		// The cap is looked up by this id, so the id has to match the one given as parentId.
		host.setId(R.id.recycler);
		// The host is never measured, yet the test expects a cap of 0.5 * 200 = 100 px, so the 200
		// comes from these layout params; the height then follows as 100 * 100 / 200 = 50.
		host.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
		FrameLayout inner = new FrameLayout(context);
		host.addView(inner);
		// The inner frame sits between the view and the host, so the id is found on an ancestor
		// further up, not on the direct parent.
		inner.addView(capped);
		capped.measure(atMost300, atMost300);
		assertEquals(100, capped.getMeasuredWidth());
		assertEquals(50, capped.getMeasuredHeight());

		// On a window, an id that no ancestor has (here a sibling's) sets no cap.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Taking the view out of inner also takes it out from under the host, so the old cap can
		// no longer apply.
		inner.removeView(capped);
		FrameLayout content = new FrameLayout(context);
		View sibling = new View(context);
		sibling.setId(R.id.recycler);
		content.addView(sibling);
		content.addView(capped);
		// Once attached to a window, the id can be found from the window root on the sibling, but
		// the sibling is not an ancestor, so the view measures an uncapped 300 by 150 again.
		activity.setContentView(content);
		capped.measure(atMost300, atMost300);
		assertEquals(300, capped.getMeasuredWidth());
		assertEquals(150, capped.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsFromItsAttributeAndFollowsAStatefulList() {
		TintableImageView plain = new TintableImageView(context, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.tintColor, "#ff00ff00").build());
		// A plain color value gives a fixed SRC_IN filter of exactly that color.
		assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

		TintableImageView stateful = new TintableImageView(context, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.tintColor, "@color/row_icon_tint").build());
		int primary = context.getResources().getColor(R.color.primary);
		int normal = context.getResources().getColor(R.color.row_icon_normal);
		assertEquals(new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		// Selecting and then clearing the selection has to switch the filter to the primary color
		// and back, so the tint is worked out again on each state change and not only once at
		// construction.
		stateful.setSelected(true);
		assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		stateful.setSelected(false);
		assertEquals(new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
	}

	@Test
	public void slidingPanelFadesOutForItsDurationAndRestoresItsVisibility() {
		// The duration is read from the attribute in milliseconds and checked against the
		// animation below.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "120").build();
		SlidingPanel panel = new SlidingPanel(context, attrs);
		panel.setId(R.id.music_controls);
		// Hiding the panel starts a fade instead of hiding it at once: right afterwards the panel
		// is still VISIBLE and carries a 120 ms animation.
		panel.setVisibility(View.GONE);
		Animation fade = panel.getAnimation();
		assertEquals(120, fade.getDuration());
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Drives the fade to its end as drawing would.
		fade.getTransformation(0, new Transformation());
		// A time of 1000 ms is well past the 0 + 120 ms end, so this call finishes the animation.
		fade.getTransformation(1000, new Transformation());
		// Idling runs whatever the end of the fade queued on the main looper, and only after that
		// is the panel expected to be GONE.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, panel.getVisibility());

		SparseArray<Parcelable> state = new SparseArray<>();
		// Hierarchy state is stored under the view id, which is why the restored panel must be
		// given the same music_controls id.
		panel.saveHierarchyState(state);
		SlidingPanel restored = new SlidingPanel(context, attrs);
		restored.setId(R.id.music_controls);
		restored.restoreHierarchyState(state);
		assertEquals(View.GONE, restored.getVisibility());
		// Restoring sets GONE directly, with no fade left attached to the panel.
		assertNull(restored.getAnimation());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsHardwareLimitsOnce() {
		FrameLayout parent = new FrameLayout(context);
		parent.addView(new MaxTextureSizeLinearLayout(context, null));
		// The parent is measured and laid out first so that drawing reaches the child at a real
		// size.
		parent.measure(exactly(100), exactly(100));
		parent.layout(0, 0, 100, 100);
		// The first hardware canvas reports 4096 by 2048, and the layout is expected to copy these
		// limits into the static BitmapLimits fields while it draws.
		parent.draw(new HardwareCanvas(4096, 2048));
		assertEquals(4096, BitmapLimits.maxBitmapWidth);
		assertEquals(2048, BitmapLimits.maxBitmapHeight);
		// A second draw with larger limits leaves the first values in place, so only the first
		// recording counts.
		parent.draw(new HardwareCanvas(16384, 16384));
		assertEquals(4096, BitmapLimits.maxBitmapWidth);
		assertEquals(2048, BitmapLimits.maxBitmapHeight);
	}

	/** A canvas that reports itself as hardware accelerated with the given limits. */
	private static final class HardwareCanvas extends Canvas {
		private final int maxWidth;
		private final int maxHeight;

		HardwareCanvas(int maxWidth, int maxHeight) {
			// The 100 by 100 bitmap gives the canvas a real target that matches the parent's 100
			// px layout.
			super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override
		public boolean isHardwareAccelerated() {
			return true;
		}

		@Override
		public int getMaximumBitmapWidth() {
			return maxWidth;
		}

		@Override
		public int getMaximumBitmapHeight() {
			return maxHeight;
		}
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		// Without a layout manager the recycler view would lay out no children.
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// ViewHolder is abstract, so an empty anonymous subclass wraps each TextView.
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		content.addView(recycler);
		// Idling lets the attach and the first layout pass run, which sets up the adapter's three
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(recycler.getAdapter());
		content.removeView(recycler);
		// Taking the view out of its window is enough to clear the adapter, with no further
		// idling.
		assertNull(recycler.getAdapter());
	}

	@Test
	public void preferencesFragmentShowsInAScreen() {
		// Takes the app theme from the manifest's application.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		activity.getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isResumed());
		// isShown holds only if the list and every ancestor up to the window are visible.
		assertTrue(fragment.getListView().isShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void glideFromTheAppContextDecodesArgb8888() throws Exception {
		// An opaque image: Glide's default format would decode it as RGB_565.
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// JPEG stores no alpha, so the 8 by 8 bitmap comes back as an opaque image.
		Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, image);
		final List<Bitmap> loaded = new ArrayList<>();
		// The 4 by 4 target asks Glide for a smaller decode than the source image.
		Glide.with(context).load(image.toByteArray()).asBitmap()
			.into(new SimpleTarget<Bitmap>(4, 4) {
				@Override
				public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
					loaded.add(bitmap);
				}
			});
		// Glide decodes off the main thread and delivers the result through the main looper, so
		// the loop idles and sleeps for up to 200 rounds of 10 ms, about 2 s, until the callback
		// has run.
		for (int i = 0; i < 200 && loaded.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The test expects ARGB_8888 even for this opaque source, which is the opposite of the
		// default format described above.
		assertEquals(Bitmap.Config.ARGB_8888, loaded.get(0).getConfig());
	}

	/** An interstitial whose ad shows when told to and that logs what the base class asks of it. */
	private static final class FakeInterstitial extends InterstitialHelperBase {
		/**
		 * Each call the base class makes is recorded here in order, so the tests can compare the
		 * whole sequence.
		 */
		final List<String> log = new ArrayList<>();
		final int timing;
		final boolean canDisplay;

		FakeInterstitial(int timing, boolean canDisplay) {
			this.timing = timing;
			this.canDisplay = canDisplay;
			// Each new instance registers itself as the helper, replacing the one before it.
			AdManager.interstitialHelper = this;
		}

		@Override
		protected boolean canShow(Activity activity) {
			return canDisplay;
		}

		@Override
		protected boolean isLoaded() {
			return false;
		}

		@Override
		protected boolean displayAd(Activity activity) {
			log.add("display");
			// Returning false here stands for a display that failed.
			return canDisplay;
		}

		@Override
		protected int getState() {
			// The timing given to the constructor is handed back as the state, and it decides when
			// the pending action runs.
			return timing;
		}

		@Override
		protected void load() {
			log.add("load");
		}

		/**
		 * The show, the failure and the close are separated by a "|" entry, so each log entry can
		 * be traced to the step that caused it.
		 */
		List<String> showThenFailThenClose() {
			// The activity is null because canShow and displayAd in this fake never use it.
			show(null, new Runnable() {
				@Override
				public void run() {
					log.add("action");
				}
			});
			log.add("|");
			handleFailed();
			log.add("|");
			handleClosed();
			return log;
		}
	}

	@Test
	public void interstitialRunsItsPendingActionOnceForEachTimingAndReloadsAfter() {
		// In every sequence the action runs exactly once and each failure and each close reloads:
		// BEFORE_SHOW runs it before displaying, AFTER_SHOW right after displaying, ON_CLOSE only
		// on close, and ON_CLOSE_OR_FAIL already on the failure, so the later close just reloads.
		assertEquals(Arrays.asList("action", "load", "display", "|", "load", "|", "load"),
			new FakeInterstitial(ActionTiming.BEFORE_SHOW, true).showThenFailThenClose());
		assertEquals(Arrays.asList("display", "action", "load", "|", "load", "|", "load"),
			new FakeInterstitial(ActionTiming.AFTER_SHOW, true).showThenFailThenClose());
		assertEquals(Arrays.asList("display", "|", "load", "|", "action", "load"),
			new FakeInterstitial(ActionTiming.ON_CLOSE, true).showThenFailThenClose());
		assertEquals(Arrays.asList("display", "|", "action", "load", "|", "load"),
			new FakeInterstitial(ActionTiming.ON_CLOSE_OR_FAIL, true).showThenFailThenClose());
		// An ad that cannot be displayed runs the action right away.
		assertEquals(Arrays.asList("display", "action", "load", "|", "load", "|", "load"),
			new FakeInterstitial(ActionTiming.ON_CLOSE, false).showThenFailThenClose());
	}

	@Test
	public void interstitialReceiverKeepsTheFirstPausedBroadcastsItem() {
		AudioItem first = new AudioItem("a.mp3", "A", "", "asset");
		AudioItem second = new AudioItem("b.mp3", "B", "", "asset");
		InterstitialHelperBase.registerReceiver(context);
		// These flags put the receiver in the state where it waits for an item and has none yet.
		InterstitialHelperBase.awaitingItem = true;
		InterstitialHelperBase.currentItem = null;
		// A Playing broadcast is ignored, the first Paused broadcast stores its item, and a later
		// Paused broadcast does not replace it.
		broadcast("Playing", second);
		broadcast("Paused", first);
		broadcast("Paused", second);
		assertSame(first, InterstitialHelperBase.currentItem);
		// Unregistering ends the static registration so it does not carry over past this test.
		InterstitialHelperBase.unregisterReceiver(context);
	}

	/**
	 * Sends the state-change broadcast with its state and item extras, then idles the main looper
	 * so the receiver has run before the next broadcast or assertion.
	 */
	private void broadcast(String state, AudioItem item) {
		context.sendBroadcast(new Intent("com.torletor.bestgymmusic.broadcast.STATE_CHANGED")
			.putExtra("com.torletor.bestgymmusic.extra.STATE", state)
			.putExtra("com.torletor.bestgymmusic.extra.CURRENT_ITEM", item));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
