/*
 * Wraps Glide in one-call helpers that load a drawable, resource id, file path or URL into an
 * ImageView, with optional placeholder, error image, cache bypass, and circle or rounded-corner
 * cropping. Most helpers build a Glide request against an explicit context or the view's own, then
 * finish by targeting the view. loadImageFromUrlOrFilePath only chooses between the URL and file
 * helpers, and setSrc skips Glide entirely.
 */
package com.brivoto.vpn.image

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.brivoto.vpn.util.dp2px
import java.io.File
import jp.wasabeef.glide.transformations.CropSquareTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * 通用图片加载类，使用 Glide 图片加载框架
 */
object ImageLoader {

	/**
	 * Loads an in-memory Drawable. A placeholder is set only for a nonzero resource id, because 0
	 * means none.
	 */
	fun loadImageFromDrawable(
		imageView: ImageView,
		drawable: Drawable,
		holderDrawable: Int = 0,
		context: Context? = null
	) {
		(context ?: imageView.context)?.let {
			// An explicit context takes precedence over the view's, so the request is bound to
			// whichever one is passed.
			val request = Glide.with(it)
				.load(drawable)
			if (0 != holderDrawable) {
				request.placeholder(holderDrawable)
			}
			request
				.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
				.skipMemoryCache(false)
				.into(imageView)
		}
	}

	/**
	 * Loads a local file by path, center-cropped. When isSkipCache is true, both disk and memory
	 * caching are turned off, so a file rewritten at the same path is read again.
	 */
	fun loadImageFromFile(
		imageView: ImageView,
		path: String,
		holderDrawable: Drawable,
		errorDrawable: Drawable?,
		isSkipCache: Boolean = false
	) {
		Glide.with(imageView.context)
			.load(File(path))
			.centerCrop()
			.placeholder(holderDrawable)
			.error(errorDrawable)
			.diskCacheStrategy(if (isSkipCache) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
			.skipMemoryCache(isSkipCache)
			.into(imageView)
	}

	/**
	 * Follows the same flow as loadImageFromDrawable but with a resource id, and sets no cache
	 * options, so Glide's defaults apply.
	 */
	fun loadImageFromResId(
		imageView: ImageView,
		@RawRes @DrawableRes resId: Int,
		holderDrawable: Int = 0,
		context: Context? = null
	) {
		(context ?: imageView.context)?.let {
			val request = Glide.with(it)
				.load(resId)
			if (0 != holderDrawable) {
				request.placeholder(holderDrawable)
			}
			request.into(imageView)
		}
	}

	/**
	 * When the caller omits them, both drawables default to a gray color read from the view's
	 * resources. That gray shows while loading and on failure.
	 */
	fun loadImageFromUrl(
		imageView: ImageView,
		url: String?,
		holderDrawable: Drawable? = imageView.resources.getDrawable(android.R.color.darker_gray),
		errorDrawable: Drawable? = imageView.resources.getDrawable(android.R.color.darker_gray),
		isSkipCache: Boolean = false,
		radius: Int = 0,
		context: Context? = null
	) {
		(context ?: imageView.context)?.let {
			val request: RequestBuilder<Drawable> = Glide.with(it)
				.load(url)
				.placeholder(holderDrawable)
				.error(errorDrawable)
				.diskCacheStrategy(if (isSkipCache) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
				.skipMemoryCache(isSkipCache)
			// Rounding applies only for a positive radius. The radius goes through dp2px with the
			// view's context, even when another context drives the request.
			if (radius > 0) {
				request.apply(RequestOptions.bitmapTransform(RoundedCorners(dp2px(imageView.context, radius.toFloat()))))
			}
			request.into(imageView)
		}
	}

	fun loadImageFromUrlOrFilePath(
		imageView: ImageView,
		imageUrlOrPath: String,
		holderDrawable: Drawable,
		errorDrawable: Drawable?,
		isUrl: Boolean,
		isSkipCache: Boolean
	) {
		// URLs go through loadImageFromUrl without rounding, while file paths also get centerCrop.
		if (isUrl) {
			loadImageFromUrl(imageView, imageUrlOrPath, holderDrawable, errorDrawable, isSkipCache)
		} else {
			loadImageFromFile(imageView, imageUrlOrPath, holderDrawable, errorDrawable, isSkipCache)
		}
	}

	/**
	 * Center-crops and then circle-crops the image. No cache options are set here.
	 */
	fun loadImageFromUrlWithCircle(
		imageView: ImageView,
		url: String?,
		holderDrawable: Drawable? = imageView.resources.getDrawable(android.R.color.darker_gray),
		errorDrawable: Drawable? = imageView.resources.getDrawable(android.R.color.darker_gray)
	) {
		Glide.with(imageView.context)
			.load(url)
			.centerCrop()
			.placeholder(holderDrawable)
			.error(errorDrawable)
			.apply(RequestOptions.circleCropTransform()).into(imageView)
	}

	/**
	 * Crops to a square first, so the corners rounded afterwards are the square's corners, with
	 * margin 0 and all four corners affected.
	 */
	fun loadImageFromUrlWithCornerRadius(imageView: ImageView, url: String, holderDrawable: Drawable?, errorDrawable: Drawable?, radius: Int) {
		val multi = MultiTransformation(
			CropSquareTransformation(),
			RoundedCornersTransformation(dp2px(imageView.context, radius.toFloat()), 0, RoundedCornersTransformation.CornerType.ALL)
		)
		Glide.with(imageView.context)
			.load(url)
			.placeholder(holderDrawable ?: imageView.drawable)
			.error(errorDrawable)
			.apply(RequestOptions.bitmapTransform(multi))
			.dontAnimate()
			.into(imageView)
	}

	/**
	 * Sets the resource directly on the view, without Glide or any placeholder.
	 */
	fun setSrc(view: ImageView, resId: Int) {
		view.setImageResource(resId)
	}

}
