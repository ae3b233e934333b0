package app.common.threading

/**
 * Thread pool sizes by group.
 */
enum class ThreadGroupSize(val size: Int) {
	SmallGroup(2),
	MediumGroup(4),
	LargeGroup(8)
}
