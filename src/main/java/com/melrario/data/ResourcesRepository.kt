/*
 * Finds drawables by name prefix by reading the generated R.drawable class through reflection.
 * Each match is returned as a pair of resource id and field name, sorted by the number at the end
 * of the name.
 */
package com.melrario.data

import com.melrario.R

class ResourcesRepository {
    fun getAllResForName(prefix:String): MutableList<Pair<Int,String>> {
        var resourceList = mutableListOf<Pair<Int,String>>()
        var drawableFields = R.drawable::class.java.fields
        val stickerFileResourceFields = drawableFields.filter {
            val suffix = it.name.replace(prefix,"")
            // Replace strips the prefix everywhere in the name. With prefix "sticker", the name
            // "sticker_12" gives "_12" and is kept, "sticker" gives "" and is kept, and "stickers"
            // gives "s" and is rejected.
            it.name.startsWith(prefix) && (suffix.isNullOrBlank() || suffix[0] == '_')
        }.sortedWith { o1, o2 ->
            // order by the number at the end of the resource name
           val number1 = o1.name.reversed().takeWhile { s -> s.isDigit()}.reversed().toIntOrNull() ?: 0
            // Names without trailing digits, such as the bare prefix, count as 0.
            val number2 = o2.name.reversed().takeWhile { s -> s.isDigit()}.reversed().toIntOrNull() ?: 0
            // The sort is ascending by number, so "sticker_2" comes before "sticker_10", which
            // plain name order would reverse. Because sortedWith is stable, ties keep their field
            // order.
            if (number1 > number2){
                1
            }else if (number1 < number2){
                -1
            }else{
                0
            }

        }
        stickerFileResourceFields
            .forEach {
                resourceList.add(
                    Pair<Int,String>(
                            it.getInt(null),
                            it.name
                            )
                )
            }
        return resourceList
    }
}
