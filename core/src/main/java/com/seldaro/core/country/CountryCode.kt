package com.seldaro.core.country

/** A country with its ISO code and telephone dial code. */
data class CountryCode(val code: String = "", val dialCode: String = "")
