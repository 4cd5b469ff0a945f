/*
 * Looks up resource IDs by name in the app's own package and converts between dp, sp and px using
 * the display density. Each get*Id helper differs only in the resource type passed to
 * getIdentifier, which returns 0 when nothing matches. getStringByName turns a failed lookup into
 * null by catching the exception that getString throws for an unknown ID. loadDrawable reads
 * images from a fixed assets folder and returns null on any failure.
 */
package app.core

import android.content.Context
import android.graphics.drawable.Drawable
import io.github.aakira.napier.Napier

object ResourceUtil {
    fun getAttrId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "attr", mContext.packageName)
    }

    fun getColorId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "color", mContext.packageName)
    }

    fun getDimenId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "dimen", mContext.packageName)
    }

    fun getDrawableId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "drawable", mContext.packageName)
    }


    fun loadDrawable(context: Context, imgName: String): Drawable? {
        return try {
            // use closes the asset stream whether or not decoding succeeds. createFromStream can
            // also return null for data it cannot decode.
            context.assets.open("yhsdk/config/img/$imgName").use { Drawable.createFromStream(it, null) }
        }catch (e:Throwable){
            Napier.e(e) { "getDrawableImg fail,$imgName" }
            null
        }
    }

    fun getViewId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "id", mContext.packageName)
    }

    fun getLayoutId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "layout", mContext.packageName)
    }

    fun getMenuId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "menu", mContext.packageName)
    }

    fun getStringId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "string", mContext.packageName)
    }

    fun getStringByName(mContext: Context, name: String): String? {
        try {
            return mContext.getString(getStringId(mContext, name))
        } catch (e: Throwable) {
            // 资源不存在时返回null
        }
        return null
    }

    fun getStyleId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "style", mContext.packageName)
    }


    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest integer. For example,
        // 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28px.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 根据手机的分辨率从 px 的单位 转成为 dp
     */
    fun pxToDp(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    fun pxToSp(context: Context, pxValue: Float): Int {
        // scaledDensity includes the user's font scale, so the result follows the font size
        // setting. For example, 42px at 3.0 gives 14 + 0.5, which truncates to 14sp.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (pxValue / fontScale + 0.5f).toInt()
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px
     */
    fun spToPx(context: Context, spValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }

}
