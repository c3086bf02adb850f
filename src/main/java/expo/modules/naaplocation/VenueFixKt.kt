package expo.modules.naaplocation

/** [VenueFix.current] stops early once a fix is at least this accurate. */
internal const val GOOD_ACCURACY_M = 100f
