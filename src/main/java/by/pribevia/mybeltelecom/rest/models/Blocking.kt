/*
 * Holds a block state as text, an integer code and a further string; Serializable, and every field
 * is serializable too.
 */
package by.pribevia.mybeltelecom.rest.models

import java.io.Serializable

data class Blocking(
    val app_block_state: String,
    val app_block_state_code: Int,
    val app_block_state_fd: String
): Serializable
