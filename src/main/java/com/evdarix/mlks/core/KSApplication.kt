/*
 * Creates the Dependencies on first access and keeps that one instance for the life of the
 * application object.
 */
package com.evdarix.mlks.core

import android.app.Application
import com.evdarix.lib.mlkc.dependencies.Dependencies

class KSApplication : Application() {
    val dependencies by lazy { Dependencies(this) }
}
