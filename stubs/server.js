// A stand-in for the app's server under /vc/api, which can't be had here: it serves and updates
// the users, referrals and film requests of the JSON data file it is given.
// Start: node stubs/server.js <port> [data file, default stubs/data.json]
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');

const [port, file = `${__dirname}/data.json`] = process.argv.slice(2);
const db = JSON.parse(fs.readFileSync(file, 'utf8'));

// The app's key: AppUtils.decrypt reads the referral list encrypted with it.
const KEY = 'bLm3n1a@vc#2024k';
const encrypt = (text) => {
  const cipher = crypto.createCipheriv('aes-128-ecb', KEY, null);
  return Buffer.concat([cipher.update(text), cipher.final()]).toString('base64');
};

function update(field, body) {
  const user = db.users.find((u) => String(u.uid) === String(body.uid));
  if (!user) return { code: 1, msg: `用户 ${body.uid} 不存在` };
  console.log(`uid ${user.uid}: ${field} ${JSON.stringify(user[field])} -> ${JSON.stringify(body[field])}`);
  user[field] = body[field];
  return { code: 0 };
}

const routes = {
  'POST /vc/api/user/get-recommend-list': (body) => encrypt(JSON.stringify({
    code: 0,
    data: db.referrals.filter((r) => r.referrer === body.deviceCode)
      .map((r) => ({ deviceCode: r.deviceCode, recommendAt: r.recommendAt })),
  })),
  'GET /vc/api/qiupians': (body, query) => ({
    code: 0,
    data: { list: db.requests.filter((r) => String(r.uid) === query.get('uid')) },
  }),
  'POST /vc/api/user/update-nickname': (body) => update('nickname', body),
  'POST /vc/api/user/update-headimg': (body) => update('headimg', body),
};

http.createServer((req, res) => {
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const route = routes[`${req.method} ${url.pathname}`];
    let reply;
    try {
      reply = route && route(data ? JSON.parse(data) : {}, url.searchParams);
    } catch (e) {
      res.writeHead(400);
      return res.end(JSON.stringify({ code: 400, msg: e.message }));
    }
    if (!reply) {
      res.writeHead(404);
      return res.end();
    }
    console.log(`${req.method} ${req.url} ${data}`);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(typeof reply === 'string' ? reply : JSON.stringify(reply));
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`stub server on http://127.0.0.1:${port}`));
