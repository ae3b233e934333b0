package com.obnomex.app.serialization

import com.apollographql.apollo3.api.CustomScalarType

/** Type descriptor mapping the "BigInt" type to kotlin.Long. */
object BigIntDescriptor {
    /**
     * Created once when the object is first accessed, then shared.
     */
    val descriptor = CustomScalarType("BigInt", "kotlin.Long")
}
