/* LD_PRELOAD shim for llvmpipe on arm64 whose kernel hides SVE: LLVM's llvm::sys::getHostCPUName() answers
   "neoverse-n1" (no SVE), so the shaders it compiles use no instruction the kernel refuses (SIGILL). */
#include <stddef.h>
struct StringRef { const char *data; size_t length; };
struct StringRef _ZN4llvm3sys14getHostCPUNameEv(void) {
    struct StringRef name = { "neoverse-n1", 11 };
    return name;
}
