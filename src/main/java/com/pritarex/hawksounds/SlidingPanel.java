/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. It also holds a listener that sets the view to GONE when an
 * animation it is attached to ends. A nested saved-state type carries one int through a parcel, on
 * top of the base view state.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout 
{
	private int duration = 300;
	private Animation fadeAnimation = null;
	private boolean hidden = false;

	// Hides the panel once its animation has finished
	Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	};
	
	public SlidingPanel(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// The array must be recycled once the value is read, which the next two lines do.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute of the SlidingPanel styleable; if the layout omits it,
		// 300 is used.
		duration = a.getInt(0, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState
	{
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel parcel)
			{
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		int panelState;

		private SavedState(Parcel parcel)
		{
			super(parcel);
			// The read order must mirror writeToParcel: base state first, then the int.
			panelState = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			super.writeToParcel(parcel, flags);
			parcel.writeInt(panelState);
		}
	}
}
