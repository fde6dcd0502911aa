// Deft runtime motion: the named springs as Web Animations timings, quiet under reduced motion.
// Importing it also defines the runtime elements.
import './elements.js';

const SPRINGS = {
  snappy: { duration: 280, easing: 'cubic-bezier(0.2, 0, 0, 1)' },
  smooth: { duration: 560, easing: 'cubic-bezier(0.3, 0, 0, 1)' },
  bouncy: { duration: 660, easing: 'cubic-bezier(0.34, 1.4, 0.64, 1)' },
};

export function reducedMotion() {
  return matchMedia('(prefers-reduced-motion: reduce)').matches;
}

/** Timing of a named spring; zero duration when the user asks for reduced motion. */
export function spring(name = 'smooth') {
  const s = SPRINGS[name] || SPRINGS.smooth;
  return reducedMotion() ? { duration: 0, easing: 'linear' } : { ...s };
}

/** Animates [el] through [keyframes] with a named spring; resolves when it finishes. */
export function animate(el, keyframes, name = 'smooth') {
  const a = el.animate(keyframes, { ...spring(name), fill: 'both' });
  return a.finished.catch(() => a);
}
