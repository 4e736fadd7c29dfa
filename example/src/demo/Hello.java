package demo;

/** A program to profile from the IDE stand-in: it counts for a minute. */
public class Hello {
  public static void main(String[] args) throws InterruptedException {
    for (int i = 1; i <= 60; i++) {
      System.out.println("Hello " + square(i));
      Thread.sleep(1000);
    }
  }

  static long square(int i) {
    // Widening before the multiply keeps the product from overflowing int for large i.
    return (long) i * i;
  }
}
