/*
 * An ASM class visitor that instruments a single method of Volley's NetworkDispatcher. The
 * companion filter accepts only that class. visitMethod then wraps the downstream method visitor
 * of parseAndDeliverNetworkError(Request, VolleyError) in VolleyMethodAdapter and passes every
 * other method through unchanged.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import com.google.common.annotations.VisibleForTesting
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

internal class VolleyClassAdapter(
    api: Int,
    @VisibleForTesting internal val nextClassVisitor: ClassVisitor?,
    private val logger: (msg: () -> String) -> Unit
) : ClassVisitor(api, nextClassVisitor) {

    override fun visitMethod(
        access: Int,
        name: String,
        desc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // The downstream visitor is obtained first, so wrapping decorates it rather than replacing
        // it. Per ASM, it is null when nextClassVisitor is null.
        val nextMethodVisitor = super.visitMethod(access, name, desc, signature, exceptions)
        // Both name and descriptor must match, so an overload with other parameters is skipped.
        return if (name == METHOD_NAME_BUILD && desc == METHOD_DESC_BUILD) {
            logger { "VolleyClassAdapter: instrumenting method $name $desc" }
            VolleyMethodAdapter(api, nextMethodVisitor)
        } else {
            logger { "VolleyClassAdapter: skipping method $name $desc" }
            nextMethodVisitor
        }
    }

    companion object : ClassVisitFilter {
        private const val CLASS_NAME = "com.android.volley.NetworkDispatcher"
        private const val METHOD_NAME_BUILD = "parseAndDeliverNetworkError"
        private const val METHOD_DESC_BUILD =
            "(Lcom/android/volley/Request;Lcom/android/volley/VolleyError;)V"

        override fun accept(classContext: ClassContext): Boolean {
            // The dotted class name is compared exactly, so subclasses are not accepted.
            return classContext.currentClassData.className == CLASS_NAME
        }
    }
}
