/*
 * Serializable bundle of one address across six levels, region through flat, each nullable and
 * null by default.
 */
package by.pribevia.mybeltelecom.rest.models.response

import java.io.Serializable

data class ModelUserAddress (
    var modelRegion: ModelRegion? = null,
    var modelDistrict: ModelDistrict? = null,
    var modelCity: ModelCity? = null,
    var modelStreet: ModelStreet? = null,
    var modelHouse: ModelHouse? = null,
    var modelFlat: ModelFlat? = null
): Serializable
