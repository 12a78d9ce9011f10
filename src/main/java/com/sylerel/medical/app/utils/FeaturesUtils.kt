/*
 * Supplies names for a dynamic feature module and one shared SplitInstallManager. The feature name
 * and module package are read from a string resource through the application context on each
 * access. The manager is created once, on first use.
 */
package com.sylerel.medical.app.utils

import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.sylerel.medical.app.application.MyApplication

object FeaturesUtils {
    const val ftsResourceName = "fts"
    val ftsFeatureName: String
        get() = MyApplication.appContext.getString(de.soft24hours.handbuch.arbeitsrecht.app.R.string.fts_feature_name)

    val ftsModulePackage: String
        get() = "de.soft24hours.handbuch.arbeitsrecht." + MyApplication.appContext.resources.getString(de.soft24hours.handbuch.arbeitsrecht.app.R.string.fts_feature_name)

    val manager: SplitInstallManager by lazy { SplitInstallManagerFactory.create(MyApplication.appContext) }
}
