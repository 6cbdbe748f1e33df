// Stand-in for uni-app's runtime: the host app's entry activity, which the task widget opens.
package io.dcloud

import android.app.Activity

open class PandoraEntry : Activity()
