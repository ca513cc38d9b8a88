// Stand-in for the ad network's SDK, which is not rebuilt here: a unit loads when asked, reports
// loaded until it is shown, and shows nothing.
package adnetwork

class AdUnit(val appId: String, val unitId: String) {
    var isLoaded = false
        private set

    fun load() {
        isLoaded = true
    }

    // true when a loaded ad was shown
    fun show(): Boolean {
        val shown = isLoaded
        isLoaded = false
        return shown
    }
}
