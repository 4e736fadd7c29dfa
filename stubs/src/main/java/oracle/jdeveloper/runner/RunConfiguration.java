/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.jdeveloper.runner;

/** How to run a project: its main class, JVM options and program arguments. */
public class RunConfiguration {
  private final String myName;
  private final String myMainClass;
  private final String myJavaOptions;
  private final String myProgramArguments;

  public RunConfiguration(String name, String mainClass, String javaOptions, String programArguments) {
    myName = name;
    myMainClass = mainClass;
    myJavaOptions = javaOptions;
    myProgramArguments = programArguments;
  }

  public String getName() {
    return myName;
  }

  public String getMainClass() {
    return myMainClass;
  }

  public String getJavaOptions() {
    return myJavaOptions;
  }

  public String getProgramArguments() {
    return myProgramArguments;
  }
}
