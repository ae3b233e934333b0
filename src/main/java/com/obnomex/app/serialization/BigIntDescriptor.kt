package com.obnomex.app.serialization

import d.b.a.d.j

/** Type descriptor mapping the "BigInt" type to kotlin.Long. */
object BigIntDescriptor {
    /**
     * Created once when the object is first accessed, then shared.
     */
    val descriptor = j("BigInt", "kotlin.Long")
}
