/*
 * Holds one shared Jackson mapper for Kotlin types. When reading, JSON nulls fall back to
 * constructor defaults, null collections become empty, and unknown properties are ignored; when
 * writing, null properties are left out.
 */
package app.agent

import com.fasterxml.jackson.annotation.JsonInclude
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

internal object JsonSupport {
    val mapper = JsonMapper.builder()
        .addModule(
            KotlinModule.Builder()
                .configure(KotlinFeature.NullIsSameAsDefault, true)
                .configure(KotlinFeature.NullToEmptyCollection, true)
                .build(),
        )
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .changeDefaultPropertyInclusion { inclusion ->
            inclusion.withValueInclusion(JsonInclude.Include.NON_NULL)
        }
        .build()

    fun toJson(value: Any?): String = mapper.writeValueAsString(value)
}
