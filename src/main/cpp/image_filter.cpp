// JNI side of com.melbetec.imagefilter.NativeFilterFunc.
// Every jlong is a cv::Mat* holding RGBA CV_8UC4 pixels; every function works in place and
// leaves a CV_8UC4 Mat of the same size.

#include <jni.h>

#include <algorithm>
#include <array>
#include <cmath>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

using namespace cv;

namespace {

// ---- sketch parameters, indexed by SketchType ordinal ----

enum Sketch {
    ORIGIN, SIMPLE, SIMPLE2, PENCIL, PENCIL2, COLOR_PENCIL, COLOR_PENCIL2, BLACKBOARD,
    COMIC, CRAYON, GOUACHE, BLACK_WHITE, FRAME, PRINT, WATER_COLOR, WATER_COLOR2, SKETCH_COUNT
};

const std::array<int, SKETCH_COUNT> defaultStock = {1, 3, 2, 3, 3, 3, 3, 3, 2, 4, 1, 1, 1, 2, 2, 2};
const std::array<float, SKETCH_COUNT> defaultShadow = {
    0.3f, 0.3f, 0.3f, 0.5f, 0.4f, 0.5f, 0.4f, 0.4f, 0.3f, 0.5f, 0.3f, 0.5f, 0.3f, 0.3f, 0.4f, 0.5f};

std::array<int, SKETCH_COUNT> stockValue = defaultStock;
std::array<float, SKETCH_COUNT> shadowValue = defaultShadow;

// ---- helpers; float images hold 0..1 ----

// A plain number added to a multi-channel Mat reaches its first channel only, so 3-channel
// expressions use this.
const Scalar ONE = Scalar::all(1);

Mat& matAt(jlong addr) { return *reinterpret_cast<Mat*>(addr); }

Mat rgbOf(const Mat& rgba) {
    Mat rgb, f;
    cvtColor(rgba, rgb, COLOR_RGBA2RGB);
    rgb.convertTo(f, CV_32F, 1 / 255.0);
    return f;
}

Mat greyOf(const Mat& rgba) {
    Mat g, f;
    cvtColor(rgba, g, COLOR_RGBA2GRAY);
    g.convertTo(f, CV_32F, 1 / 255.0);
    return f;
}

// Writes a grey or RGB result (8-bit, or float 0..1) back into the RGBA mat, keeping its alpha.
void store(Mat& rgba, const Mat& res) {
    Mat u8, out, alpha;
    if (res.depth() == CV_8U)
        u8 = res;
    else
        res.convertTo(u8, CV_8U, 255);
    cvtColor(u8, out, u8.channels() == 1 ? COLOR_GRAY2RGBA : COLOR_RGB2RGBA);
    extractChannel(rgba, alpha, 3);
    insertChannel(alpha, out, 3);
    out.copyTo(rgba);
}

// Pixel scale so that effects look alike on small and large images.
double unitOf(const Mat& m) { return std::max(1.0, std::max(m.cols, m.rows) / 640.0); }

Mat blurred(const Mat& m, double sigma) {
    Mat b;
    GaussianBlur(m, b, Size(), std::max(sigma, 0.3), 0, BORDER_REFLECT);
    return b;
}

Mat clamped(const Mat& m) {
    Mat r = max(m, 0.0);
    return min(r, 1.0);
}

Mat toRgb(const Mat& grey) {
    Mat c;
    cvtColor(grey, c, COLOR_GRAY2RGB);
    return c;
}

// Blends two RGB images by a one-channel weight: a * (1 - w) + b * w.
Mat mixed(const Mat& a, const Mat& b, const Mat& w) {
    Mat w3 = toRgb(w);
    return a.mul(ONE - w3) + b.mul(w3);
}

// Colour dodge of the grey image with its blurred negative: dark lines on white.
Mat dodge(const Mat& grey, double sigma) {
    Mat den = max(1 - blurred(1 - grey, sigma), 1 / 255.0);
    return clamped(grey / den);
}

Mat lineKernel(int length, double degrees) {
    length |= 1;
    Mat k = Mat::zeros(length, length, CV_32F);
    double c = length / 2, r = degrees * CV_PI / 180;
    Point2d d(c * std::cos(r), c * std::sin(r));
    line(k, Point(cvRound(c - d.x), cvRound(c - d.y)), Point(cvRound(c + d.x), cvRound(c + d.y)), Scalar(1));
    return k / sum(k)[0];
}

// Noise smeared along a direction into pencil-like streaks, 0..1, the same on every run.
Mat streaks(Size size, double degrees, int length, uint64 seed) {
    Mat noise(size, CV_32F), out;
    RNG rng(seed);
    rng.fill(noise, RNG::UNIFORM, 0, 1);
    filter2D(noise, out, -1, lineKernel(length, degrees), Point(-1, -1), 0, BORDER_REFLECT);
    normalize(out, out, 0, 1, NORM_MINMAX);
    return out;
}

// Pencil marks from streaks: 0 = paper, 1 = full mark.
Mat pencilMarks(Size size, double degrees, int length, uint64 seed) {
    return clamped((streaks(size, degrees, length, seed) - 0.45) * 3);
}

Mat saturated(const Mat& rgb, double factor) {
    Mat g;
    cvtColor(rgb, g, COLOR_RGB2GRAY);
    Mat grey = toRgb(g);
    return clamped(grey + (rgb - grey) * factor);
}

// 8-bit BGR (as the photo module's filters take and give) to float RGB.
Mat fromBgr(const Mat& bgr) {
    Mat rgb, f;
    cvtColor(bgr, rgb, COLOR_BGR2RGB);
    rgb.convertTo(f, CV_32F, 1 / 255.0);
    return f;
}

Mat bgrOf(const Mat& rgba) {
    Mat bgr;
    cvtColor(rgba, bgr, COLOR_RGBA2BGR);
    return bgr;
}

// Pencil lines in 8 directions from the gradient, as strokes of the given length.
Mat strokeLines(const Mat& grey, int length) {
    Mat gx, gy, mag;
    Sobel(grey, gx, CV_32F, 1, 0);
    Sobel(grey, gy, CV_32F, 0, 1);
    magnitude(gx, gy, mag);
    std::vector<Mat> kernels, responses(8);
    Mat best, dir = Mat::zeros(grey.size(), CV_8U);
    for (int i = 0; i < 8; i++) {
        kernels.push_back(lineKernel(length, i * 22.5));
        filter2D(mag, responses[i], -1, kernels[i], Point(-1, -1), 0, BORDER_REFLECT);
        if (i == 0) best = responses[0].clone();
        Mat higher = responses[i] > best;
        responses[i].copyTo(best, higher);
        dir.setTo(i, higher);
    }
    Mat strokes = Mat::zeros(grey.size(), CV_32F), part;
    for (int i = 0; i < 8; i++) {
        Mat own = Mat::zeros(grey.size(), CV_32F);
        mag.copyTo(own, dir == i);
        filter2D(own, part, -1, kernels[i], Point(-1, -1), 0, BORDER_REFLECT);
        strokes += part;
    }
    double top;
    minMaxLoc(strokes, nullptr, &top);
    return clamped(1 - strokes * (1.5 / std::max(top, 1e-6)));
}

// Texture raised to the power that gives each pixel the wanted tone on average.
Mat toneTexture(const Mat& texture, const Mat& tone) {
    Mat t = max(texture, 0.02), logT, logTone, beta;
    double meanT = std::min(0.98, mean(t)[0]);
    log(t, logT);
    log(max(tone, 0.02), logTone);
    beta = logTone / std::log(meanT);
    Mat out;
    exp(beta.mul(logT), out);
    return out;
}

// Pencil shading of the given tone: the light texture alone, crossed with the dark one where the
// tone is dark.
Mat pencilShading(const Mat& tone, const Mat& lightTexture, const Mat& darkTexture) {
    Mat light = toneTexture(lightTexture, tone), dark = toneTexture(lightTexture.mul(darkTexture), tone);
    Mat weight = clamped((0.7 - tone) * 2);
    return light.mul(1 - weight) + dark.mul(weight);
}

Mat hatchTexture(const Mat& like, double degrees, uint64 seed) {
    return 1 - 0.7 * pencilMarks(like.size(), degrees, 15 * unitOf(like) + 4, seed);
}

Mat strokeTexture(jlong addr, Size size) {
    Mat g = greyOf(matAt(addr)), r;
    resize(g, r, size, 0, 0, INTER_LINEAR);
    return r;
}

// ---- the sketches; w = line width 1..10, s = shadow 0..1 ----

void simpleSketch(Mat& m, int w, float s) {
    Mat g = greyOf(m);
    Mat lines = dodge(g, 0.8 * w * unitOf(m));
    Mat tone = blurred(g, 2 * unitOf(m));
    store(m, lines.mul(1 - 0.4 * s * (1 - tone)));
}

// Outlines only: morphological gradient of the smoothed grey image.
void simpleSketch2(Mat& m, int w, float s) {
    Mat g = blurred(greyOf(m), unitOf(m)), grad;
    int k = 2 + w * unitOf(m);
    morphologyEx(g, grad, MORPH_GRADIENT, getStructuringElement(MORPH_ELLIPSE, Size(k, k)));
    Mat lines = clamped(1 - (grad - 0.04) * 4);
    pow(lines, 2, lines);
    store(m, lines.mul(1 - 0.2 * s * (1 - g)));
}

// Dodge lines with diagonal hatching in the dark areas.
void pencilSketch(Mat& m, int w, float s) {
    double u = unitOf(m);
    Mat g = greyOf(m);
    Mat lines = dodge(g, 0.7 * w * u);
    Mat dark = 1 - blurred(g, 2 * u);
    Mat hatch = pencilMarks(m.size(), 45, 9 * u + 4, 1);
    Mat cross = pencilMarks(m.size(), -45, 9 * u + 4, 2);
    Mat shade = hatch.mul(dark) + cross.mul(clamped(dark * 2 - 1));
    store(m, clamped(lines - s * 0.8 * shade));
}

// Long strokes along the edges over cross-hatched shading.
void pencilSketch2(Mat& m, int w, float s) {
    double u = unitOf(m);
    Mat g = greyOf(m);
    Mat lines = strokeLines(blurred(g, u), (4 + 2 * w) * u);
    Mat tone = 1 - clamped((0.9 - blurred(g, 2 * u)) * 1.5 * s);
    store(m, lines.mul(pencilShading(tone, hatchTexture(m, 45, 10), hatchTexture(m, -45, 11))));
}

// Coloured strokes on white paper with dark lines in the object's own colour.
void colorPencil(Mat& m, int w, float s) {
    double u = unitOf(m);
    Mat c = saturated(rgbOf(m), 1.3), g = greyOf(m);
    Mat lines = dodge(g, 0.7 * w * u);
    Mat marks = pencilMarks(m.size(), 60, 11 * u + 4, 3);
    Mat cover = clamped(0.35 + marks * 0.5 + s * 0.6 * (1 - blurred(g, 2 * u)));
    Mat paper = ONE - (ONE - c).mul(toRgb(cover));
    store(m, mixed(paper, paper.mul(c) * 0.7, 1 - lines));
}

// Cross-hatched colour with long strokes along the edges.
void colorPencil2(Mat& m, int w, float s) {
    double u = unitOf(m);
    Mat c = saturated(rgbOf(m), 1.4), g = greyOf(m);
    Mat lines = strokeLines(blurred(g, u), (4 + 2 * w) * u);
    Mat tone = 0.75 - (0.2 + 0.6 * s) * (1 - blurred(g, 2 * u));
    Mat cover = 1 - pencilShading(tone, hatchTexture(m, 30, 12), hatchTexture(m, -60, 13));
    Mat out = ONE - (ONE - c).mul(toRgb(clamped(cover * 1.6)));
    store(m, out.mul(toRgb(lines)));
}

// Chalk lines on a dark green board, with chalk dust over the light areas.
void blackboard(Mat& m, int w, float s) {
    double u = unitOf(m);
    Mat g = greyOf(m);
    Mat chalk = clamped((1 - dodge(g, 0.7 * w * u)) * 2.5);
    Mat dust = pencilMarks(m.size(), 30, 7 * u + 2, 4);
    chalk = clamped(chalk.mul(0.6 + 0.4 * dust) + s * 0.7 * dust.mul(blurred(g, 2 * u)));
    Mat board(m.size(), CV_32FC3, Scalar(0.16, 0.22, 0.19));
    store(m, mixed(board, Mat(m.size(), CV_32FC3, Scalar(0.95, 0.95, 0.92)), chalk));
}

// Black ink lines and solid black shadows, nothing in between.
void comicBlackWhite(Mat& m, int w, float s) {
    Mat g, smooth, lines;
    cvtColor(m, g, COLOR_RGBA2GRAY);
    medianBlur(g, smooth, 5);
    adaptiveThreshold(smooth, lines, 255, ADAPTIVE_THRESH_MEAN_C, THRESH_BINARY, 2 * w + 3, 6);
    Mat level = blurred(greyOf(m), unitOf(m));
    store(m, Mat(lines & (level >= 0.12 + 0.6 * s)));
}

// Waxy colour on grainy paper with heavy outlines.
void crayon(Mat& m, int w, float s) {
    double u = unitOf(m);
    Mat c = saturated(rgbOf(m), 1.5), g = greyOf(m);
    Mat grain = blurred(streaks(m.size(), 0, 1, 5), 0.8 * u);
    normalize(grain, grain, 0, 1, NORM_MINMAX);
    Mat marks = pencilMarks(m.size(), -30, 15 * u + 4, 6);
    Mat cover = clamped(0.3 + 0.5 * marks + (grain - 0.5) * 1.2);
    Mat out = ONE - (ONE - c).mul(toRgb(cover));
    out = out.mul(toRgb(1 - s * 0.6 * (1 - blurred(g, 3 * u))));
    Mat edge = clamped((1 - dodge(g, 0.8 * w * u)) * 3);
    store(m, mixed(out, c * 0.35, edge));
}

// Flat painted colour: edge-preserving smoothing, then few colour levels.
void gouache(Mat& m, int, float) {
    Mat smooth, lab, flat;
    edgePreservingFilter(bgrOf(m), smooth, RECURS_FILTER, 40, 0.4f);
    medianBlur(smooth, smooth, 5);
    cvtColor(saturated(fromBgr(smooth), 1.25), lab, COLOR_RGB2Lab);  // L 0..100, a and b about -127..127
    for (auto it = lab.begin<Vec3f>(); it != lab.end<Vec3f>(); ++it) {
        Vec3f& p = *it;
        p = Vec3f(std::round(p[0] / 10) * 10, std::round(p[1] / 12) * 12, std::round(p[2] / 12) * 12);
    }
    cvtColor(lab, flat, COLOR_Lab2RGB);
    store(m, blurred(flat, 0.6 * unitOf(m)));
}

// Tonal black and white: contrast curve and local contrast, both stronger with the shadow.
void blackWhite(Mat& m, int, float s) {
    Mat g = greyOf(m);
    Mat local = g + (g - blurred(g, 8 * unitOf(m))) * (0.3 + 0.9 * s);
    Mat curve = clamped(local);
    Mat sCurve = curve.mul(curve).mul(3 - 2 * curve);
    store(m, clamped(curve + (sCurve - curve) * (0.5 + s) - 0.15 * s * (1 - curve)));
}

// The picture shrunk into a wooden frame with a light mat.
void frameAssembler(Mat& m, int, float) {
    int shorter = std::min(m.cols, m.rows);
    int frame = std::max(2, cvRound(shorter * 0.07)), border = frame + std::max(1, cvRound(shorter * 0.04));
    Mat canvas(m.size(), CV_32FC3, Scalar(0.93, 0.91, 0.86));
    Rect inner(border, border, std::max(1, m.cols - 2 * border), std::max(1, m.rows - 2 * border));
    Mat photo = saturated(rgbOf(m), 1.1) * 1.03;
    Mat picture = canvas(inner);
    resize(photo, picture, inner.size(), 0, 0, INTER_AREA);
    rectangle(canvas, inner, Scalar(0.55, 0.52, 0.48), 1);

    Point o[4] = {{0, 0}, {m.cols - 1, 0}, {m.cols - 1, m.rows - 1}, {0, m.rows - 1}};
    Point i[4] = {{frame, frame}, {m.cols - 1 - frame, frame}, {m.cols - 1 - frame, m.rows - 1 - frame},
                  {frame, m.rows - 1 - frame}};
    const Scalar wood[4] = {{0.62, 0.42, 0.24}, {0.42, 0.27, 0.14}, {0.34, 0.21, 0.11}, {0.52, 0.34, 0.19}};
    for (int k = 0; k < 4; k++) {
        Point side[4] = {o[k], o[(k + 1) % 4], i[(k + 1) % 4], i[k]};
        fillConvexPoly(canvas, side, 4, wood[k], LINE_AA);
    }
    Mat grain = 0.85 + 0.15 * streaks(m.size(), 0, 31, 7), frameMask = Mat::zeros(m.size(), CV_8U);
    rectangle(frameMask, Rect(frame, frame, m.cols - 2 * frame, m.rows - 2 * frame), Scalar(255), FILLED);
    Mat grained = canvas.mul(toRgb(grain));
    grained.copyTo(canvas, frameMask == 0);
    store(m, canvas);
}

// Engraving: ink lines along slightly waved rows, thicker where the picture is darker.
void print(Mat& m, int w, float) {
    double u = unitOf(m), period = (2 + w) * u;
    Mat g = greyOf(m);
    Mat tone = clamped((blurred(g, 0.5 * u) - 0.5) * 1.2 + 0.5);
    Mat lines = dodge(g, 0.5 * u);
    Mat ink(m.size(), CV_32F);
    for (int y = 0; y < m.rows; y++)
        for (int x = 0; x < m.cols; x++) {
            double phase = y / period + 0.25 * std::sin(2 * CV_PI * x / (12 * period));
            double t = std::abs(phase - std::floor(phase) - 0.5) * 2;
            double dark = 1 - tone.at<float>(y, x);
            ink.at<float>(y, x) = (float)std::min(1.0, std::max(0.0, (dark - t) * period / 1.5 + 0.5));
        }
    ink = max(ink, 1 - lines);
    Mat paper(m.size(), CV_32FC3, Scalar(0.96, 0.94, 0.87));
    store(m, mixed(paper, Mat(m.size(), CV_32FC3, Scalar(0.12, 0.1, 0.1)), ink));
}

// Light, paper-grained colour wash over a faint pencil drawing.
void waterColor1(Mat& m, int w, float s) {
    double u = unitOf(m);
    Mat smooth;
    edgePreservingFilter(bgrOf(m), smooth, RECURS_FILTER, 30, 0.5f);
    Mat c = blurred(saturated(fromBgr(smooth), 1.2), 1.5 * u);
    Mat g = greyOf(m);
    Mat paper = 1 - 0.25 * blurred(streaks(m.size(), 0, 1, 8), 1.2 * u);
    Mat wash = ONE - (ONE - c).mul(toRgb(paper * 0.85));
    wash = wash.mul(toRgb(1 - s * 0.5 * (1 - blurred(g, 4 * u))));
    Mat lines = dodge(g, 0.6 * w * u);
    store(m, wash.mul(toRgb(0.55 + 0.45 * lines)));
}

// Wet look: colours bleed into wobbly soft blobs with more pigment at their rims.
void waterColor2(Mat& m, int, float s) {
    double u = unitOf(m);
    Mat small, c = rgbOf(m);
    resize(c, small, Size(std::max(1, m.cols / 4), std::max(1, m.rows / 4)), 0, 0, INTER_AREA);
    medianBlur(small, small, 3);
    resize(small, c, m.size(), 0, 0, INTER_CUBIC);

    Mat mapX = blurred(streaks(m.size(), 0, 1, 9), 5 * u), mapY = blurred(streaks(m.size(), 0, 1, 10), 5 * u);
    normalize(mapX, mapX, -3 * u, 3 * u, NORM_MINMAX);
    normalize(mapY, mapY, -3 * u, 3 * u, NORM_MINMAX);
    for (int y = 0; y < m.rows; y++)
        for (int x = 0; x < m.cols; x++) {
            mapX.at<float>(y, x) += x;
            mapY.at<float>(y, x) += y;
        }
    Mat wobbly, lum, gx, gy, rim;
    remap(clamped(c), wobbly, mapX, mapY, INTER_LINEAR, BORDER_REFLECT);
    c = saturated(wobbly, 1.3);
    cvtColor(c, lum, COLOR_RGB2GRAY);
    lum = blurred(lum, 1.5 * u);
    Sobel(lum, gx, CV_32F, 1, 0);
    Sobel(lum, gy, CV_32F, 0, 1);
    magnitude(gx, gy, rim);

    Mat grain = blurred(streaks(m.size(), 0, 1, 11), u);
    normalize(grain, grain, 0.88, 1, NORM_MINMAX);
    Mat tone = blurred(greyOf(m), 3 * u);
    Mat light = grain.mul(1 - 0.3 * clamped(blurred(rim, u) * 1.5)).mul(1 - s * 0.6 * (1 - tone));
    store(m, (ONE - (ONE - c) * 0.8).mul(toRgb(light)));
}

}  // namespace

#define FUNC(name) Java_com_melbetec_imagefilter_NativeFilterFunc_##name

extern "C" {

// Stores a sketch's line width (1..10) and shadow (0..1); -1 restores that value's default.
JNIEXPORT void JNICALL FUNC(setParam)(JNIEnv*, jobject, jint index, jint stock, jfloat shadow) {
    if (index < 0 || index >= SKETCH_COUNT) return;
    stockValue[index] = stock == -1 ? defaultStock[index] : std::min(10, std::max(1, (int)stock));
    shadowValue[index] = shadow == -1 ? defaultShadow[index] : std::min(1.0f, std::max(0.0f, (float)shadow));
}

JNIEXPORT jint JNICALL FUNC(getStockValue)(JNIEnv*, jobject, jint index) {
    return index >= 0 && index < SKETCH_COUNT ? stockValue[index] : 1;
}

JNIEXPORT jfloat JNICALL FUNC(getShadowValue)(JNIEnv*, jobject, jint index) {
    return index >= 0 && index < SKETCH_COUNT ? shadowValue[index] : 0.0f;
}

#define SKETCH(name, index)                                           \
    JNIEXPORT void JNICALL FUNC(name)(JNIEnv*, jobject, jlong mat) {  \
        name(matAt(mat), stockValue[index], shadowValue[index]);      \
    }

SKETCH(simpleSketch, SIMPLE)
SKETCH(simpleSketch2, SIMPLE2)
SKETCH(pencilSketch, PENCIL)
SKETCH(pencilSketch2, PENCIL2)
SKETCH(colorPencil, COLOR_PENCIL)
SKETCH(colorPencil2, COLOR_PENCIL2)
SKETCH(blackboard, BLACKBOARD)
SKETCH(comicBlackWhite, COMIC)
SKETCH(crayon, CRAYON)
SKETCH(gouache, GOUACHE)
SKETCH(blackWhite, BLACK_WHITE)
SKETCH(frameAssembler, FRAME)
SKETCH(print, PRINT)
SKETCH(waterColor1, WATER_COLOR)
SKETCH(waterColor2, WATER_COLOR2)

// hue, saturation, lightness each -100..100, 0 = unchanged.
JNIEXPORT void JNICALL FUNC(imageHslAdjust)(JNIEnv*, jobject, jlong mat, jint hue, jint saturation, jint lightness) {
    Mat& m = matAt(mat);
    Mat hls;
    cvtColor(rgbOf(m), hls, COLOR_RGB2HLS);  // H 0..360, L and S 0..1
    float l = lightness / 100.0f;
    for (auto it = hls.begin<Vec3f>(); it != hls.end<Vec3f>(); ++it) {
        Vec3f& p = *it;
        p[0] = std::fmod(p[0] + hue * 1.8f + 360, 360.0f);
        p[1] = l > 0 ? p[1] + (1 - p[1]) * l : p[1] * (1 + l);
        p[2] = std::min(1.0f, p[2] * (1 + saturation / 100.0f));
    }
    Mat rgb;
    cvtColor(hls, rgb, COLOR_HLS2RGB);
    store(m, rgb);
}

// Iterated bilateral smoothing, mixed into skin-coloured areas by threshold (0..1).
JNIEXPORT void JNICALL FUNC(beautifyImage)(JNIEnv*, jclass, jlong mat, jdouble threshold, jint iterations) {
    Mat& m = matAt(mat);
    Mat rgb, smooth, next, ycc, skin;
    cvtColor(m, rgb, COLOR_RGBA2RGB);
    smooth = rgb.clone();
    for (int i = 0; i < iterations; i++) {
        bilateralFilter(smooth, next, 5, 25, 5);
        std::swap(smooth, next);
    }
    cvtColor(rgb, ycc, COLOR_RGB2YCrCb);
    inRange(ycc, Scalar(0, 133, 77), Scalar(255, 173, 127), skin);
    Mat weight;
    skin.convertTo(weight, CV_32F, std::min(1.0, std::max(0.0, (double)threshold)) / 255);
    Mat f, s;
    rgb.convertTo(f, CV_32F, 1 / 255.0);
    smooth.convertTo(s, CV_32F, 1 / 255.0);
    store(m, mixed(f, s, blurred(weight, 3 * unitOf(m))));
}

// Directional pencil lines of length lineWidth over the stroke textures shaded to the tone of greyMat.
JNIEXPORT void JNICALL FUNC(opencvSketchFilter)(JNIEnv* env, jclass, jlong mat, jint, jint, jlong greyMat,
                                                jint lineWidth, jlongArray strokeMats) {
    Mat& m = matAt(mat);
    jlong tex[3];
    env->GetLongArrayRegion(strokeMats, 0, 3, tex);
    Mat lines = strokeLines(blurred(greyOf(m), unitOf(m)), std::max(3, (int)lineWidth));
    Mat tone;
    resize(greyOf(matAt(greyMat)), tone, m.size(), 0, 0, INTER_AREA);
    tone = blurred(tone, 2 * unitOf(m));
    pow(tone, 0.7, tone);
    tone = 0.2 + 0.8 * tone;

    Mat cross;
    flip(strokeTexture(tex[1], m.size()), cross, 1);  // the second texture crosses the first
    cross = cross.mul(strokeTexture(tex[2], m.size()));
    store(m, lines.mul(pencilShading(tone, strokeTexture(tex[0], m.size()), cross)));
}

// Without warp parameters the image stays as it is.
JNIEXPORT void JNICALL FUNC(opencvBilinearDistort__J)(JNIEnv*, jclass, jlong) {}

// The water-circle warp of SineWarpFilter.mapCoordinates about (centerX * width, centerY * height).
JNIEXPORT void JNICALL FUNC(opencvBilinearDistort__JDDDDD)(JNIEnv*, jclass, jlong mat, jdouble wavelength,
                                                          jdouble amplitude, jdouble phase, jdouble centerX,
                                                          jdouble centerY) {
    Mat& m = matAt(mat);
    int w = m.cols, h = m.rows;
    double xr = w < h ? h / (double)w : 1, yr = w > h ? w / (double)h : 1;
    double ofx = centerX * w, ofy = centerY * h;
    Mat mapX(m.size(), CV_32F), mapY(m.size(), CV_32F);
    for (int sy = 0; sy < h; sy++)
        for (int sx = 0; sx < w; sx++) {
            double x = (sx - ofx) * xr, y = (sy - ofy) * yr;
            double s = amplitude * std::sin(2 * CV_PI * std::sqrt(x * x + y * y) / wavelength + phase);
            mapX.at<float>(sy, sx) = (float)std::min(w - 1.0, std::max((x + s) / xr + ofx, 0.0));
            mapY.at<float>(sy, sx) = (float)std::min(h - 1.0, std::max((y + s) / yr + ofy, 0.0));
        }
    Mat out;
    remap(m, out, mapX, mapY, INTER_LINEAR, BORDER_REPLICATE);
    out.copyTo(m);
}

// The zoom blur of ZoomBlurFilter.filterPixels; the caller passes offsetY before offsetX.
JNIEXPORT void JNICALL FUNC(opencvZoomBlur)(JNIEnv*, jclass, jlong mat, jint strength, jdouble offsetY,
                                            jdouble offsetX) {
    Mat& m = matAt(mat);
    Mat src = m.clone();
    int w = m.cols, h = m.rows;
    double cx = w / 2.0 + w * offsetX / 2, cy = h / 2.0 + h * offsetY / 2, step = strength / 16384.0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            Vec4b p = src.at<Vec4b>(y, x);
            double r = p[0], g = p[1], b = p[2], fx = x - cx, fy = y - cy;
            int n = 1;
            for (int i = 0; i < 64; i++) {
                fx -= fx * step;
                fy -= fy * step;
                int nx = cvFloor(cx + fx + 0.5), ny = cvFloor(cy + fy + 0.5);
                if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                const Vec4b& q = src.at<Vec4b>(ny, nx);
                r += q[0];
                g += q[1];
                b += q[2];
                n++;
            }
            m.at<Vec4b>(y, x) = Vec4b(saturate_cast<uchar>(r / n), saturate_cast<uchar>(g / n),
                                      saturate_cast<uchar>(b / n), 255);
        }
}

JNIEXPORT void JNICALL FUNC(opencvGaussianBlur)(JNIEnv*, jclass, jlong mat, jint radius) {
    if (radius <= 0) return;
    Mat& m = matAt(mat);
    Mat rgb, out;
    cvtColor(m, rgb, COLOR_RGBA2RGB);
    GaussianBlur(rgb, out, Size(2 * radius + 1, 2 * radius + 1), 0, 0, BORDER_REFLECT);
    store(m, out);
}

// Gloom: screen a blurred copy over the image, then square it to darken shadows and mid tones.
JNIEXPORT void JNICALL FUNC(opencvSoftGlow)(JNIEnv*, jclass, jlong mat) {
    Mat& m = matAt(mat);
    Mat f = rgbOf(m);
    Mat b = blurred(f, std::max(2.0, std::max(m.cols, m.rows) / 80.0));
    Mat glow = ONE - (ONE - f).mul(ONE - b);
    store(m, glow.mul(glow));
}

JNIEXPORT void JNICALL FUNC(opencvMaximumComponent)(JNIEnv*, jclass, jlong mat) {
    Mat& m = matAt(mat);
    std::vector<Mat> c;
    split(m, c);
    Mat v = max(max(c[0], c[1]), c[2]);
    c[0] = c[1] = c[2] = v;
    merge(c, m);
}

JNIEXPORT void JNICALL FUNC(opencvMinimumComponent)(JNIEnv*, jclass, jlong mat) {
    Mat& m = matAt(mat);
    std::vector<Mat> c;
    split(m, c);
    Mat v = min(min(c[0], c[1]), c[2]);
    c[0] = c[1] = c[2] = v;
    merge(c, m);
}

// Oil paint: each pixel takes the mean colour of the most frequent intensity level around it.
JNIEXPORT void JNICALL FUNC(opencvOilPaint)(JNIEnv*, jclass, jlong mat, jint range) {
    const int levels = 20;
    Mat& m = matAt(mat);
    Mat f = rgbOf(m), grey, level;
    cvtColor(m, grey, COLOR_RGBA2GRAY);
    grey.convertTo(level, CV_8U, levels / 256.0, -0.5);
    int k = 2 * std::max(1, (int)range / 2) + 1;
    Mat bestCount = Mat::zeros(m.size(), CV_32F), bestSum = Mat::zeros(m.size(), CV_32FC3);
    for (int l = 0; l < levels; l++) {
        Mat mask = level == l;
        if (countNonZero(mask) == 0) continue;
        Mat count, sum, own = Mat::zeros(m.size(), CV_32FC3);
        mask.convertTo(count, CV_32F, 1 / 255.0);
        f.copyTo(own, mask);
        blur(count, count, Size(k, k), Point(-1, -1), BORDER_REFLECT);
        blur(own, sum, Size(k, k), Point(-1, -1), BORDER_REFLECT);
        Mat better = count > bestCount;
        count.copyTo(bestCount, better);
        sum.copyTo(bestSum, better);
    }
    store(m, bestSum / toRgb(max(bestCount, 1e-6)));
}

// Hue rotation in degrees, saturation factor (1 = unchanged) and brightness offset (-1..1).
JNIEXPORT void JNICALL FUNC(opencvColorControls)(JNIEnv*, jclass, jlong mat, jdouble hue, jdouble saturation,
                                                 jdouble brightness) {
    Mat& m = matAt(mat);
    double a = std::cos(hue * CV_PI / 180), b = std::sin(hue * CV_PI / 180), s = saturation;
    Matx33d rotate(0.213 + a * 0.787 - b * 0.213, 0.715 - a * 0.715 - b * 0.715, 0.072 - a * 0.072 + b * 0.928,
                   0.213 - a * 0.213 + b * 0.143, 0.715 + a * 0.285 + b * 0.140, 0.072 - a * 0.072 - b * 0.283,
                   0.213 - a * 0.213 - b * 0.787, 0.715 - a * 0.715 + b * 0.715, 0.072 + a * 0.928 + b * 0.072);
    Matx33d saturate(0.213 + 0.787 * s, 0.715 - 0.715 * s, 0.072 - 0.072 * s,
                     0.213 - 0.213 * s, 0.715 + 0.285 * s, 0.072 - 0.072 * s,
                     0.213 - 0.213 * s, 0.715 - 0.715 * s, 0.072 + 0.928 * s);
    Matx33d c = saturate * rotate;
    Matx34d t;
    for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) t(i, j) = c(i, j);
        t(i, 3) = brightness * 255;
    }
    Mat rgb, out;
    cvtColor(m, rgb, COLOR_RGBA2RGB);
    transform(rgb, out, t);
    store(m, out);
}

}  // extern "C"
