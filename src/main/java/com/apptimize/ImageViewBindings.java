/*
 * Registers ImageView properties with a ViewRegistry using nine strings built in the static block.
 * bindDrawable registers a boolean property only on API 16 and later, through registerAndBind and
 * a reflective accessor on ImageView. It always registers a Drawable property whose reflective
 * accessor is wrapped in a DrawableAccessor that uses the environment's loader, and then registers
 * an alias for that property under another string with Drawable.class. The strings are passed as
 * the first argument of ViewProperty.create and as the member arguments of
 * ReflectivePropertyAccessor.create.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

public class ImageViewBindings {
  /**
   * Each of the nine entries is used exactly once: 8, 7, 2 and 1 for the boolean property and its
   * accessor, 6, 4, 3 and 5 for the drawable property and its accessor, and 0 for the alias.
   */
  private static final String[] lookupKeys;
  static {
    // XOR-decodes the lookup keys
    String[] keys = new String[9];
    String temp = "";
    int index = 0;
    // Each of the nine loops XORs position i with one of five fixed keys chosen by i % 5, the
    // fifth being 31, and stores the result in the next slot of keys.
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      // Rebuilds temp around position i because strings cannot be changed in place.
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    temp = "";
    for (int i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= 'K';
          break;
        case 1:
          c ^= 'L';
          break;
        case 2:
          c ^= '8';
          break;
        case 3:
          c ^= 'x';
          break;
        default:
          c ^= 31;
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    keys[index++] = temp;
    // Assigned only after all nine slots are filled.
    lookupKeys = keys;
  }

  /**
   * The boolean property is registered and bound in one step, while the drawable property is only
   * registered and then aliased on the object that register returns.
   */
  public static void bindDrawable(ViewRegistry registry, AppEnvironment context)
  {
    // This boolean property is only registered on API 16 and later
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // The reflective accessor reads and writes a boolean on ImageView through the members named
      // by entries 7, 2 and 1.
      registry.registerAndBind(ViewProperty.create(
          lookupKeys[8],
          BooleanSupport.TYPE,
          TypeConverters.forClass(Boolean.class),
          ReflectivePropertyAccessor.create(
            ImageView.class,
            boolean.class,
            lookupKeys[7],
            lookupKeys[2],
            lookupKeys[1]
          )
      ));
    }

    // getLoader is called twice, once for the converter and once for the DrawableAccessor that
    // wraps the reflective Drawable accessor.
    registry.register(ViewProperty.create(
          lookupKeys[6],
          DrawableSupport.TYPE,
          DrawableSupport.createConverter(context.getLoader()),
          new DrawableAccessor(
            context.getLoader(),
            ReflectivePropertyAccessor.create(
              ImageView.class,
              Drawable.class,
              lookupKeys[4],
              lookupKeys[3],
              lookupKeys[5]
            )
          )
    )).registerAlias(registry, lookupKeys[0], Drawable.class);
  }
}
