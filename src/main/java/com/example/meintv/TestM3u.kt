/*
 * Supplies a built-in playlist source whose name, identifier and M3U text can be handled like any
 * other playlist. The playlist holds 15 video entries grouped under six group titles, two of which
 * use higher-resolution variants of earlier videos.
 */
package com.example.meintv

/**
 * Singleton holding constants and one text value. The const values are placed directly at each use
 * site, so reading them does not initialize the object; content is only built when the object is
 * first accessed.
 */
object TestM3u {

    /**
     * Display name of the test source, kept as a compile-time constant so it can be compared with
     * names stored for other sources.
     */
    const val SOURCE_NAME =
        "Test-M3U · NASA-Videos"

    // Interne Kennung der Testquelle.
    const val SOURCE_URL =
        "tivexa-test://nasa-videos"

    /**
     * Each entry is an EXTINF line followed by its stream address on the next line. The -1 marks
     * an unknown duration, tvg-id, tvg-name and group-title are quoted because their values
     * contain spaces, pipes and ampersands, and the title shown comes after the comma that follows
     * the attributes. All lines start at column zero, so trimIndent strips no indentation; it only
     * drops the blank first and last lines, which leaves the header as the first line of the text.
     */
    val content = """
#EXTM3U
#EXTINF:-1 tvg-id="tivexa.nasa.moon_to_earth" tvg-name="NASA - From the Moon to the Earth" group-title="NASA | Moon & Earth",NASA - From the Moon to the Earth
https://svs.gsfc.nasa.gov/vis/a000000/a005000/a005039/moon_to_earth_1080p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.earth_moon_orbit" tvg-name="NASA - Earth and Moon Orbit" group-title="NASA | Moon & Earth",NASA - Earth and Moon Orbit
https://svs.gsfc.nasa.gov/vis/a000000/a004000/a004068/EarthMoonOrbitPolar_HD720.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.earthrise_right" tvg-name="NASA - Earthrise in 4K (Right Window)" group-title="NASA | Moon & Earth",NASA - Earthrise in 4K (Right Window)
https://svs.gsfc.nasa.gov/vis/a000000/a004500/a004593/right_1080p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.earthrise_vertical" tvg-name="NASA - Earthrise in 4K (Vertical View)" group-title="NASA | Moon & Earth",NASA - Earthrise in 4K (Vertical View)
https://svs.gsfc.nasa.gov/vis/a000000/a004500/a004593/vert_1080p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.eclipse_global" tvg-name="NASA - 2026 Solar Eclipse | Global" group-title="NASA | Eclipse 2026",NASA - 2026 Solar Eclipse | Global
https://svs.gsfc.nasa.gov/vis/a000000/a005600/a005656/eclipse_202608_global_720p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.eclipse_fixed" tvg-name="NASA - 2026 Solar Eclipse | Fixed in Space" group-title="NASA | Eclipse 2026",NASA - 2026 Solar Eclipse | Fixed in Space
https://svs.gsfc.nasa.gov/vis/a000000/a005600/a005656/eclipse_202608_gei_720p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.eclipse_iceland_spain" tvg-name="NASA - 2026 Solar Eclipse | Iceland & Spain" group-title="NASA | Eclipse 2026",NASA - 2026 Solar Eclipse | Iceland & Spain
https://svs.gsfc.nasa.gov/vis/a000000/a005600/a005656/eclipse_202608_is_es_720p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.eclipse_usa" tvg-name="NASA - 2026 Solar Eclipse | USA" group-title="NASA | Eclipse 2026",NASA - 2026 Solar Eclipse | USA
https://svs.gsfc.nasa.gov/vis/a000000/a005600/a005656/eclipse_202608_us_720p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.eclipse_geos" tvg-name="NASA - 2026 Eclipse | GEOS True Color Earth" group-title="NASA | Earth",NASA - 2026 Eclipse | GEOS True Color Earth
https://svs.gsfc.nasa.gov/vis/a000000/a005600/a005670/GEOSTrueColor_SolarEclipse_1920x1080.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.space_weather" tvg-name="NASA - Space Weather Journey" group-title="NASA | Sun & Space Weather",NASA - Space Weather Journey
https://svs.gsfc.nasa.gov/vis/a020000/a020100/a020192/SolarWeatherAllLetterbox.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.magnificent_eruption" tvg-name="NASA - Magnificent Solar Eruption" group-title="NASA | Sun & Space Weather",NASA - Magnificent Solar Eruption
https://svs.gsfc.nasa.gov/vis/a010000/a014100/a014126/Magnificent_Eruption_Mk_II-overlay.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.cusp_aurora" tvg-name="NASA - The Cusp Aurora" group-title="NASA | Aurora",NASA - The Cusp Aurora
https://svs.gsfc.nasa.gov/vis/a010000/a013500/a013514/YOUTUBE_1080_13514_Cusp_Aurora_from_ground_youtube_1080.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.iss_aurora_2025" tvg-name="NASA - Aurora from the ISS" group-title="NASA | Aurora",NASA - Aurora from the ISS
https://svs.gsfc.nasa.gov/vis/a030000/a031300/a031375/ISS_20251112_071350-20251112_073549_1080p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.eclipse_global_4k" tvg-name="NASA TEST - Solar Eclipse Global 4K" group-title="Tivexa | 4K Test",NASA TEST - Solar Eclipse Global 4K
https://svs.gsfc.nasa.gov/vis/a000000/a005600/a005656/eclipse_202608_global_2160p30.mp4
#EXTINF:-1 tvg-id="tivexa.nasa.moon_to_earth_4k" tvg-name="NASA TEST - Moon to Earth 4K" group-title="Tivexa | 4K Test",NASA TEST - Moon to Earth 4K
https://svs.gsfc.nasa.gov/vis/a000000/a005000/a005039/moon_to_earth_2160p30.mp4
""".trimIndent()
}
