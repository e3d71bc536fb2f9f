// Stand-in for the native library LoggerConfigurator, which is not part of this project: a JNI
// library behind the native methods of com.briberia.commons.logging.Log4cxxManager, doing the real
// work through Debian's log4cxx (liblog4cxx-dev). The Maven build compiles it into
// target/native/META-INF/lib/linux/<os.arch>_64/libLoggerConfigurator.so.
#include <jni.h>
#include <string>
#include <log4cxx/file.h>
#include <log4cxx/level.h>
#include <log4cxx/logger.h>
#include <log4cxx/logmanager.h>
#include <log4cxx/propertyconfigurator.h>

using namespace log4cxx;

static std::string toString(JNIEnv* env, jstring value)
{
	const char* chars = env->GetStringUTFChars(value, NULL);
	std::string result(chars);
	env->ReleaseStringUTFChars(value, chars);
	return result;
}

// Configures log4cxx from the given properties file.
extern "C" JNIEXPORT jboolean JNICALL
Java_com_briberia_commons_logging_Log4cxxManager_initClass(JNIEnv* env, jclass, jstring config)
{
	return PropertyConfigurator::configure(File(toString(env, config))) == spi::ConfigurationStatus::Configured;
}

// Returns the names of the current loggers.
extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_briberia_commons_logging_Log4cxxManager_getNativeLoggers(JNIEnv* env, jclass)
{
	LoggerList loggers = LogManager::getCurrentLoggers();
	jobjectArray names = env->NewObjectArray((jsize) loggers.size(), env->FindClass("java/lang/String"), NULL);
	for (size_t i = 0; i < loggers.size(); i++)
	{
		std::string name;
		loggers[i]->getName(name);
		env->SetObjectArrayElement(names, (jsize) i, env->NewStringUTF(name.c_str()));
	}
	return names;
}

// Sets the level of the named logger, creating the logger when it does not exist yet.
extern "C" JNIEXPORT void JNICALL
Java_com_briberia_commons_logging_Log4cxxManager_setNativeLoggerLevel(JNIEnv* env, jclass, jstring loggerName, jstring level)
{
	Logger::getLogger(toString(env, loggerName))->setLevel(Level::toLevel(toString(env, level)));
}

// Returns the effective level of the named logger, or null when there is no such logger.
extern "C" JNIEXPORT jstring JNICALL
Java_com_briberia_commons_logging_Log4cxxManager_getNativeLoggerLevel(JNIEnv* env, jclass, jstring loggerName)
{
	LoggerPtr logger = LogManager::exists(toString(env, loggerName));
	if (!logger)
	{
		return NULL;
	}
	std::string level;
	logger->getEffectiveLevel()->toString(level);
	return env->NewStringUTF(level.c_str());
}
