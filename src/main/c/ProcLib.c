/* ProcLib: the native half of nl.cyrofen.procinfo.ProcessInfo, read from
 * the process table under /proc. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <limits.h>
#include <sys/stat.h>

/* utime + stime (field 14, 15) and starttime (field 22) of /proc/<pid>/stat, in clock ticks */
static int readStat(const char *pid, unsigned long long *cpu, unsigned long long *start)
{
  char path[64], line[1024];
  unsigned long long utime, stime;
  FILE *file;
  char *fields;

  snprintf(path, sizeof path, "/proc/%s/stat", pid);
  file = fopen(path, "r");
  if (file == NULL) {
    return 0;
  }
  fields = fgets(line, sizeof line, file);
  fclose(file);
  if (fields == NULL || (fields = strrchr(line, ')')) == NULL) {
    return 0;
  }
  /* after the name: state(3) ... utime(14) stime(15) ... starttime(22) */
  if (sscanf(fields + 1, " %*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %llu %llu %*d %*d %*d %*d %*d %*d %llu",
             &utime, &stime, start) != 3) {
    return 0;
  }
  *cpu = utime + stime;
  return 1;
}

JNIEXPORT jlong JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getProcessCPUTime(JNIEnv *env, jclass cls)
{
  unsigned long long cpu = 0, start;
  readStat("self", &cpu, &start);
  return (jlong) (cpu * 1000 / sysconf(_SC_CLK_TCK));
}

/* CPU time used since the process started, divided by the time since it started */
JNIEXPORT jdouble JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getProcessCPUUsage(JNIEnv *env, jclass cls)
{
  unsigned long long cpu, start;
  double uptime, elapsed;
  long ticks = sysconf(_SC_CLK_TCK);
  FILE *file = fopen("/proc/uptime", "r");

  if (file == NULL) {
    return 0;
  }
  if (fscanf(file, "%lf", &uptime) != 1 || !readStat("self", &cpu, &start)) {
    fclose(file);
    return 0;
  }
  fclose(file);
  elapsed = uptime - (double) start / ticks;
  return elapsed > 0 ? ((double) cpu / ticks) / elapsed : 0;
}

JNIEXPORT jint JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getProcessID(JNIEnv *env, jclass cls)
{
  return (jint) getpid();
}

JNIEXPORT jboolean JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_isProcessIDValid(JNIEnv *env, jclass cls, jint pid)
{
  char path[64];
  struct stat info;

  snprintf(path, sizeof path, "/proc/%d", (int) pid);
  return pid > 0 && stat(path, &info) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getCommandLine(JNIEnv *env, jclass cls)
{
  char line[8192];
  size_t length = 0, i;
  FILE *file = fopen("/proc/self/cmdline", "r");

  if (file != NULL) {
    length = fread(line, 1, sizeof line - 1, file);
    fclose(file);
  }
  /* the arguments are separated by NUL characters */
  while (length > 0 && line[length - 1] == '\0') {
    length--;
  }
  for (i = 0; i < length; i++) {
    if (line[i] == '\0') {
      line[i] = ' ';
    }
  }
  line[length] = '\0';
  return (*env)->NewStringUTF(env, line);
}

/* the name of the executable of the process, "" when there is no such process */
JNIEXPORT jstring JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getApplicationName(JNIEnv *env, jclass cls, jint pid)
{
  char path[64], name[PATH_MAX] = "";
  ssize_t length;
  FILE *file;

  snprintf(path, sizeof path, "/proc/%d/exe", (int) pid);
  length = readlink(path, name, sizeof name - 1);
  if (length > 0) {
    name[length] = '\0';
    return (*env)->NewStringUTF(env, strrchr(name, '/') != NULL ? strrchr(name, '/') + 1 : name);
  }
  /* the executable of another user's process is not readable: its short name is */
  snprintf(path, sizeof path, "/proc/%d/comm", (int) pid);
  file = fopen(path, "r");
  if (file != NULL) {
    if (fgets(name, sizeof name, file) == NULL) {
      name[0] = '\0';
    }
    fclose(file);
    name[strcspn(name, "\n")] = '\0';
  }
  return (*env)->NewStringUTF(env, name);
}
