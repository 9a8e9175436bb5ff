// Build step: the Quran assets, from the npm registry's quran-json (text, CC-BY-4.0) and quran-meta
// (page map, MIT), both installed under the folder given first. Writes quran_simple.txt and
// quran_uthmani.txt as the "surah|ayah|text" rows QuranText reads (the same Uthmani text in both,
// as quran-json has no other edition), and quran.html, one section per page of the app's 569-page
// mushaf, which weasyprint turns into quran.pdf. Its pages are the 604 Madani ones scaled onto 569,
// the scale that SurahData's start pages follow.
import { mkdirSync, readFileSync, writeFileSync } from 'fs';
import { resolve } from 'path';

const [npm, out] = process.argv.slice(2);
const { PageList } = await import(resolve(npm, 'node_modules/quran-meta/dist/hafs.js'));
const surahs = JSON.parse(readFileSync(resolve(npm, 'node_modules/quran-json/dist/quran.json'), 'utf8'));
const rows = surahs.flatMap(s => s.verses.map(v => ({ surah: s.id, ayah: v.id, text: v.text })));

mkdirSync(`${out}/assets`, { recursive: true });
const text = rows.map(r => `${r.surah}|${r.ayah}|${r.text}\n`).join('');
for (const name of ['quran_simple.txt', 'quran_uthmani.txt']) writeFileSync(`${out}/assets/${name}`, text);

let html = '<html dir="rtl"><style>@page { size: 120mm 210mm; margin: 8mm } ' +
    'section { break-after: page; font: 9pt "Amiri Quran"; text-align: justify }</style>';
const pages = Array.from({ length: 569 }, () => []);
for (let madani = 1; madani <= 604; madani++) {
    const page = Math.round(1 + (madani - 1) * 568 / 603);
    pages[page - 1].push(...rows.slice(PageList[madani] - 1, PageList[madani + 1] - 1));
}
for (const ayahs of pages) {
    html += `<section>${ayahs.map(r => `${r.text} ﴿${r.ayah.toLocaleString('ar-EG')}﴾`).join(' ')}</section>`;
}
writeFileSync(`${out}/quran.html`, html + '</html>');
