// Stand-in for the Kotlin extensions of Firebase Remote Config (see FirebaseRemoteConfig.kt).
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

/**
 * Unlike the library's builder, has no fetchTimeoutInSeconds.
 */
class RemoteConfigSettingsBuilder {
    var minimumFetchIntervalInSeconds: Long = 43200
}

fun remoteConfigSettings(init: RemoteConfigSettingsBuilder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings(RemoteConfigSettingsBuilder().apply(init).minimumFetchIntervalInSeconds)
