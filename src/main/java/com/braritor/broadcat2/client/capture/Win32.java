package com.braritor.broadcat2.client.capture;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/** Minimal user32/gdi32 bindings. */
public interface Win32 {
    /** PrintWindow flag: ask the window for its full content instead of only what is on screen. */
    int PW_RENDERFULLCONTENT = 0x00000002;

    /** Colour usage for an uncompressed RGB bitmap. */
    int DIB_RGB_COLORS = 0;

    interface User32 extends StdCallLibrary {
        /**
         * DEFAULT_OPTIONS maps names such as PostMessage and GetWindowText to their W (Unicode)
         * variants by default.
         */
        User32 INSTANCE = Native.load("user32", User32.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean EnumWindows(WinUser.WNDENUMPROC callback, Pointer data);

        boolean IsWindowVisible(WinDef.HWND hWnd);

        boolean IsIconic(WinDef.HWND hWnd);

        boolean IsWindow(WinDef.HWND hWnd);

        /**
         * nMaxCount includes the terminating null. The return value counts copied characters
         * without it.
         */
        int GetWindowTextW(WinDef.HWND hWnd, char[] lpString, int nMaxCount);

        /** Window bounds in screen coordinates, borders included. */
        boolean GetWindowRect(WinDef.HWND hWnd, WinDef.RECT rect);

        /**
         * Returns the thread id. The process id is written to lpdwProcessId.
         */
        int GetWindowThreadProcessId(WinDef.HWND hWnd, IntByReference lpdwProcessId);

        WinDef.HDC GetDC(WinDef.HWND hWnd);

        /**
         * Each GetDC must be paired with ReleaseDC on the same window.
         */
        int ReleaseDC(WinDef.HWND hWnd, WinDef.HDC hDC);

        boolean PrintWindow(WinDef.HWND hwnd, WinDef.HDC hdcBlt, int nFlags);

        /** Posts a message without waiting for it to be handled. */
        boolean PostMessage(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
    }

    interface GDI32 extends StdCallLibrary {
        GDI32 INSTANCE = Native.load("gdi32", GDI32.class, W32APIOptions.DEFAULT_OPTIONS);

        WinDef.HDC CreateCompatibleDC(WinDef.HDC hdc);

        boolean DeleteDC(WinDef.HDC hdc);

        /**
         * ppvBits receives the pixel memory, which belongs to the bitmap and is freed by
         * DeleteObject.
         */
        WinDef.HBITMAP CreateDIBSection(WinDef.HDC hdc, WinGDI.BITMAPINFO pbmi, int usage,
                                        PointerByReference ppvBits, Pointer hSection, int offset);

        /**
         * Returns the previously selected object, which must be selected back before the DC or
         * bitmap is deleted.
         */
        WinNT.HANDLE SelectObject(WinDef.HDC hdc, WinNT.HANDLE h);

        boolean DeleteObject(WinNT.HANDLE ho);
    }
}
