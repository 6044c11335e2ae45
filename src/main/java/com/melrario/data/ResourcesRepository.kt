package com.melrario.data

import com.melrario.R

class ResourcesRepository {
    fun getAllResForName(prefix:String): MutableList<Pair<Int,String>> {
        var mutableIntegerList = mutableListOf<Pair<Int,String>>()
        var R_drawable_class = R.drawable::class.java.fields
        val stickerFileResourceFields = R_drawable_class.filter {
            // Removing the prefix leaves either nothing or a suffix; only names equal to the
            // prefix or continuing with an underscore match, so "star" does not pick up
            // "starfish".
            val fileName = it.name.replace(prefix,"")
            it.name.startsWith(prefix) && (fileName.isNullOrBlank() || fileName[0] == '_')
        }.sortedWith { o1, o2 ->
            // order by the number at the end of the resource name
           val o1 = o1.name.reversed().takeWhile { s -> s.isDigit()}.reversed().toIntOrNull() ?: 0
            // Names without trailing digits, such as the bare prefix, count as 0.
            val o2 = o2.name.reversed().takeWhile { s -> s.isDigit()}.reversed().toIntOrNull() ?: 0
            if (o1 > o2){
                1
            }else if (o1 < o2){
                -1
            }else{
                0
            }

        }
        stickerFileResourceFields
            .forEach {
                mutableIntegerList.add(
                    Pair<Int,String>(
                            it.getInt(null),
                            it.name
                            )
                )
            }
        return mutableIntegerList
    }
}
