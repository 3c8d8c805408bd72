/*
 * Mutable holder of a country's short code, name and telephone code.
 */
package com.zenvetia.core.greendao.entity

class CountryCodeEntity(var short: String, var name: String, var tel: String)
