/*
 * Extends Button with three behaviours: it records the resource ids of its compound images, it can
 * scale those images to its own size after layout, and it shows grayscale copies while disabled.
 * Every constructor calls Init, which registers a global layout listener. That listener resizes
 * only when auto-resize is on and the size or the images differ from the last resize. setEnabled
 * caches the first set of images it sees. On re-enable it restores either the recorded resource
 * ids or those cached drawables.
 */
package ixrivik.elsif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.Button;

import java.util.Arrays;

public class EButton extends Button {
	/**
	 * Off by default, so no image is resized until _setAutoResizeImgs(true).
	 */
	boolean m_AutoResizeImgs = false;
	/**
	 * Filled only by the int overload below; all zero means the images were never given as
	 * resources.
	 */
	int image_res_top = 0;
	int image_res_left = 0;
	int image_res_bottom = 0;
	int image_res_right = 0;
	// The size and the images of the last resize, which itself lays the button out again.
	int m_ResizedWidth = -1, m_ResizedHeight = -1;
	Drawable[] m_ResizedDrawables = null;
	Context m_ctx ;
	
	public EButton(Context context) {
		super(context);
		this.m_ctx = context;
		
		Init();
	}
	
	public EButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.m_ctx = context;
		
		Init();
	}
	
	public EButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.m_ctx = context;
		
		Init();
	}
	
	/**
	 * Uses the Drawable overload, so the recorded resource ids are left as they were.
	 */
	public void _setDrawables(Bitmap Left,Bitmap Top,Bitmap Right,Bitmap Bottom){
		this.setCompoundDrawablesWithIntrinsicBounds(
				Funcoes.drawable_bitmap2Drawable(this.m_ctx,Left),
				Funcoes.drawable_bitmap2Drawable(this.m_ctx,Top),
				Funcoes.drawable_bitmap2Drawable(this.m_ctx,Right),
				Funcoes.drawable_bitmap2Drawable(this.m_ctx,Bottom));
	}
	
	/**
	 * Recording the ids lets setEnabled(true) bring back the coloured images after grayscale
	 * copies replaced them.
	 */
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
		image_res_top = top;
		image_res_left = left;
		image_res_bottom = bottom;
		image_res_right = right;
		
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}
	
	/**
	 * Resizes at once only on the change from false to true. After that, the layout listener from
	 * Init resizes after each layout pass that finds a new size or new images.
	 */
	public void _setAutoResizeImgs(boolean Value){
		if(this.m_AutoResizeImgs != Value && Value == true){
			this._ResizeImgs();
		}
		this.m_AutoResizeImgs = Value;
	}
	
	/**
	 * Scales each of the four images with the button's height less 20 and its full width; an image
	 * that fails to convert stays as it was. Setting the images lays the button out again, and the
	 * size and image snapshot taken at the end lets the layout listener skip that pass.
	 */
	public void _ResizeImgs(){
		
		Drawable[] resultDrawables = this.getCompoundDrawables();
		
		for (int i = 0; i < resultDrawables.length; i++) {
			Drawable drawable = resultDrawables[i];
			
			if(drawable!=null){
				try{
					Bitmap bmpoffon = Funcoes.bitmap_drawableToBitmap(drawable);
					bmpoffon = Funcoes.bitmap_getResizedBitmap(bmpoffon, this.getHeight() - 20, this.getWidth() );
					drawable = new BitmapDrawable(this.getResources(), bmpoffon);
					resultDrawables[i] = drawable;
				}catch (Exception e) {}
			}
		}
		
		this.setCompoundDrawablePadding(10);
		this.setCompoundDrawablesWithIntrinsicBounds(resultDrawables[0], resultDrawables[1], resultDrawables[2], resultDrawables[3]);
		m_ResizedWidth = this.getWidth(); m_ResizedHeight = this.getHeight(); m_ResizedDrawables = this.getCompoundDrawables();
	}
	
	/**
	 * Cached on the first setEnabled call that finds any image, and not refreshed afterwards.
	 */
	private Drawable m_d_left = null,m_d_top = null,m_d_right = null,m_d_bottom = null;
	private void Init()
	{
		ViewTreeObserver observer = this.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// A pass that finds the size and images of the last resize has nothing to resize.
				if(EButton.this.m_AutoResizeImgs && (getWidth() != m_ResizedWidth || getHeight() != m_ResizedHeight || !Arrays.equals(getCompoundDrawables(), m_ResizedDrawables))){
					EButton.this._ResizeImgs();
				}
			}//onGlobalLayout
		});//observer
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Caches only while all four are null, so a button with no images keeps trying on later
		// calls.
		if((this.m_d_bottom == null && m_d_left == null && m_d_right == null && m_d_top == null)){
			Drawable[] resultDrawables = this.getCompoundDrawables();
			m_d_left = resultDrawables[0]; 
			m_d_top = resultDrawables[1]; 
			m_d_right = resultDrawables[2]; 
			m_d_bottom = resultDrawables[3];
		}
		
		// Disabling swaps in grayscale copies; the coloured originals remain in the cache or in
		// the resource ids.
		if(!enabled){
			Drawable[] resultDrawables = this.getCompoundDrawables();
			BitmapDrawable drawableLeft = null,drawableTop = null,drawableRight = null;
			BitmapDrawable drawableBottom = null;
			
			if(resultDrawables[0]!=null){
				Bitmap bmp = Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(resultDrawables[0]));
				drawableLeft = new BitmapDrawable(this.getResources(), bmp);
			}
			
			if(resultDrawables[1]!=null){
				Bitmap bmp = Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(resultDrawables[1]));
				drawableTop = new BitmapDrawable(this.getResources(), bmp);
			}
			
			if(resultDrawables[2]!=null){
				Bitmap bmp = Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(resultDrawables[2]));
				drawableRight = new BitmapDrawable(this.getResources(), bmp);
			}
			
			if(resultDrawables[3]!=null){
				Bitmap bmp = Funcoes.bitmap_getGrayScaleBitmap(Funcoes.bitmap_drawableToBitmap(resultDrawables[3]));
				drawableBottom = new BitmapDrawable(this.getResources(), bmp);
			}
			
			this.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
			
		}else{
			// Without recorded resource ids, the cached drawables are put back.
			if(this.image_res_left == 0 && image_res_top == 0 && image_res_right == 0 && image_res_bottom == 0){
				this.setCompoundDrawablesWithIntrinsicBounds(m_d_left, m_d_top,m_d_right,m_d_bottom);
			}else{
				this.setCompoundDrawablesWithIntrinsicBounds(image_res_left, image_res_top, image_res_right, image_res_bottom);
			}
		}//if
	}
}//class EButton extends Button
