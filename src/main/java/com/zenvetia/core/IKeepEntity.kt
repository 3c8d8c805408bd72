package com.zenvetia.core

/**
 * Marks a bean whose fields are read and written by name (JSON, Parcel), so its names must stay as
 * they are.
 */
interface IKeepEntity
