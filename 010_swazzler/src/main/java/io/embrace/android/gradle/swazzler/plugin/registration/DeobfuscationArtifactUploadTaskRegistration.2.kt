package io.embrace.android.gradle.swazzler.plugin.registration

private const val TOOL_R8 = "R8"
private const val TOOL_PROGUARD = "Proguard"
private const val OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s"
private const val OBFUSCATION_TASK_36 = "minify%sWith%s"

const val FILE_NAME_MAPPING_TXT = "mapping.txt"
