package com.renmetia.pencilsketchportrait;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Base of the tests whose app code shares files through the FileProvider. The provider keeps the
 * roots it first read in a static cache, while each test gets its own external storage folder, so
 * every such test starts with an empty cache.
 */
public abstract class SharedFileTest {

    @Before
    public void clearFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
