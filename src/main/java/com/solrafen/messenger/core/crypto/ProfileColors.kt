package com.solrafen.messenger.core.crypto

/** 头像底色调色板：根据 seed 的 hash 稳定选一个颜色。 */
object ProfileColors {
    private val palette = intArrayOf(
        0xFFEF5350.toInt(), // red
        0xFFEC407A.toInt(), // pink
        0xFFAB47BC.toInt(), // purple
        0xFF7E57C2.toInt(), // deep purple
        0xFF5C6BC0.toInt(), // indigo
        0xFF42A5F5.toInt(), // blue
        0xFF29B6F6.toInt(), // light blue
        0xFF26C6DA.toInt(), // cyan
        0xFF26A69A.toInt(), // teal
        0xFF66BB6A.toInt(), // green
        0xFF9CCC65.toInt(), // light green
        0xFFFFA726.toInt(), // orange
        0xFFFF7043.toInt(), // deep orange
        0xFF8D6E63.toInt(), // brown
        0xFF78909C.toInt(), // blue grey
    )

    /**
     * floorMod keeps the index in 0..14 even for negative hashes (-1 maps to 14, where % would
     * give -1); reordering the palette recolors every seed.
     */
    fun pickFor(seed: String): Int =
        palette[Math.floorMod(seed.hashCode(), palette.size)]
}
